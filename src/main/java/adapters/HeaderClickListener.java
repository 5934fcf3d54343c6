/*
 * Forwards a click to the holder's adapter callback with the bound item's id; the callback must be
 * a StringResultCallback for the cast to succeed.
 */
package adapters;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.hotels.StringResultCallback;

public final class HeaderClickListener
    implements View.OnClickListener
{

  public final PoiGridAdapter2.PoiViewHolder holder;

  public HeaderClickListener(PoiGridAdapter2.PoiViewHolder holder)
  {
    this.holder = holder;
  }

  @Override
  public void onClick(View view)
  {
    StringResultCallback callback = (StringResultCallback) holder.adapter.callback;
    callback.onResult(holder.item.getId());
  }
}
