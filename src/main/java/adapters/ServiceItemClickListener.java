/*
 * On click, passes the captured ServiceData to the listener of the ServiceSelectionAdapter that
 * owns the holder, so each row's listener reports its own service object.
 */
package adapters;

import android.view.View;

import com.cyrotia.audioguide.data.hotels.ServiceData;

public final class ServiceItemClickListener implements View.OnClickListener {

    public final ServiceSelectionAdapter.ServiceViewHolder holder;
    public final ServiceData service;

    public ServiceItemClickListener(ServiceSelectionAdapter.ServiceViewHolder holder, ServiceData
            service) {
        this.holder = holder;
        this.service = service;
    }

    @Override
    public void onClick(View view) {
        this.holder.adapter.listener.onServiceClicked(service);
    }
}
