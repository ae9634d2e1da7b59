/*
 * Lists saved addresses in item_location rows and works in two modes. In normal mode each row
 * shows a delete button, and a tap sends the row index to itemClickListener. In select mode the
 * delete buttons are hidden, a tap toggles that row's formatted address in selectedAddresses, and
 * selected rows get a light blue background. Deletion goes through a confirmation dialog. In
 * select mode it removes every selected address from Preference by text; otherwise it removes one
 * row from the list and from Preference by index. Either path then notifies changeListener.
 */
package com.live.weather.forecast.bestweatherwidget.forecast.channel.chart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.live.weather.forecast.bestweatherwidget.R;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.database.Preference;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.models.Location.Address;
import com.live.weather.forecast.bestweatherwidget.forecast.channel.weather.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.LocationViewHolder> {
    private Context context;
    private ArrayList<Address> addresses = new ArrayList<>();
    private ItemClickListener itemClickListener;
    private LocationListAdapter.OnLocationChangedListener changeListener;
    private boolean selectMode = false;
    /**
     * Holds formatted address strings, not positions, so two rows with the same text share one
     * selection state.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    public LocationListAdapter(Context context, ArrayList<Address> addresses, boolean selectMode, ItemClickListener itemClickListener, LocationListAdapter.OnLocationChangedListener changeListener) {
        this.context = context;
        this.addresses = addresses;
        this.selectMode = selectMode;
        this.itemClickListener = itemClickListener;
        this.changeListener = changeListener;
    }

    /**
     * Returns the same list object the adapter itself changes, not a copy.
     */
    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * The list given here must be mutable, because toggleSelection, setSelectMode and
     * deleteSelectedAddresses all change it in place.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Entering or leaving select mode clears the selection and rebinds every row, so buttons and
     * highlights update together.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return createLocationViewHolder(parent, viewType);
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    public LocationViewHolder createLocationViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LocationViewHolder viewHolder, final int i) {
        bindLocationViewHolder(viewHolder, i);
    }

    public void bindLocationViewHolder(final LocationViewHolder viewHolder, final int i) {
        // Reset the background before applying the selection highlight
        viewHolder.itemLayout.setBackgroundColor(Color.TRANSPARENT);

        if (selectMode) {
            viewHolder.deleteButton.setVisibility(View.GONE);
            // contains compares strings with equals, so selection is matched by address text.
            if (selectedAddresses.contains(addresses.get(i).getFormatted_address())) {
                viewHolder.itemLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        }

        viewHolder.addressText.setText(addresses.get(i).getFormatted_address());
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog receives the row index captured at bind time.
                showDeleteDialog(i);
            }
        });
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the mode and the address are read when the tap happens. itemClickListener
                // is not null-checked, so it must be supplied.
                if (selectMode) {
                    toggleSelection(addresses.get(i).getFormatted_address());
                } else {
                    itemClickListener.onItemClick(view, i, false);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return addresses.size();
    }

    private void toggleSelection(String address) {
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        // Rebinds every row so the toggled row's highlight changes. Its position is not tracked.
        notifyDataSetChanged();
    }

    /**
     * Public, so in select mode, where the row buttons are hidden, a caller can open it to delete
     * the selection. The index is ignored in that case.
     */
    public void showDeleteDialog(final int i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The mode is checked when Delete is confirmed, not when the dialog was opened.
                if (selectMode) {
                    deleteSelectedAddresses();
                } else {
                    deleteAddress(i);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Removes each selected address from the database by its text. The adapter's own addresses
     * list is not changed here; only the listener is told.
     */
    private void deleteSelectedAddresses() {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        changeListener.onLocationsChanged();
    }

    private void deleteAddress(final int position) {
        try {
            // The list entry and the database entry are removed by the same index, so both must be
            // in the same order.
            addresses.remove(position);
            Preference.removeDataBase(context, position);
            notifyItemRemoved(position);
            // Rebinding the rows after the removed one gives their click handlers the shifted
            // indexes. Deleting index 1 of 4 makes the old index 2 rebind as 1.
            notifyItemRangeChanged(position, addresses.size());
            changeListener.onLocationsChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteButton;
        private LinearLayout itemLayout;

        public LocationViewHolder(View itemView) {
            super(itemView);
            this.addressText = itemView.findViewById(R.id.tvInfoLocation);
            this.deleteButton = itemView.findViewById(R.id.ivDelete);
            this.itemLayout = itemView.findViewById(R.id.ll_my_location);
        }
    }

    /**
     * Called after either kind of deletion.
     */
    public interface OnLocationChangedListener {
        void onLocationsChanged();
    }
}
