/*
 * Reports a tap by handing the captured service to the owning ServiceSelectionAdapter's listener
 * through onServiceClicked; the adapter and its listener are read at click time, not at
 * construction.
 */
package adapters;

import android.view.View;

import com.cyrotia.audioguide.data.hotels.ServiceData;

public final class ServiceItemTapListener implements View.OnClickListener {

    public final ServiceSelectionAdapter.ServiceViewHolder holder;
    public final ServiceData service;

    public ServiceItemTapListener(ServiceSelectionAdapter.ServiceViewHolder holder, ServiceData service) {
        this.holder = holder;
        this.service = service;
    }

    @Override
    public void onClick(View view) {
        holder.adapter.listener.onServiceClicked(service);
    }
}
