package com.drasalix.romanblack.TablePlugin;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.appbuilder.core.ErrorLogger.DeviceConfig;
import com.appbuilder.core.ErrorLogger.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;

/**
 * This class provide possibility to set data from "items" list to every screen ListView item.
 */
public class TableAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private ArrayList<Row> items = new ArrayList<Row>();
    private Context context;

    /**
     * Constructor.
     * @param context context.
     * @param items list of tables items.
     */
    TableAdapter(Context context, ArrayList<Row> items) {
        // The list is held by reference, so later changes to it show up here after
        // notifyDataSetChanged.
        this.items = items;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Set path to cahing directory.
     * @param cachePath cache directory path.
     */
    public void setCachePath(String cachePath) {

    }

    /**
     * Creates item views with data.
     * @param pos item position in list of items
     * @param convertView view template
     * @param parent parent view
     */
    public View getView(int pos, View convertView, ViewGroup parent) {
        View cv = null;

        // A recycled view is reused as is; only a missing one is inflated.
        if (convertView == null) {
            try {
                cv = layoutInflater.inflate(R.layout.romanblack_table_row, null);
            } catch (Exception e) {
                logError("TableAdapter.getView()", e);
                // Not reached with a value: logError always throws, so an inflate failure ends in
                // a RuntimeException.
                return cv;
            }
        } else {
            cv = convertView;
        }

        // A missing TextView or an out-of-range position leaves the row with its previous text.
        try {
            TextView itemText = cv.findViewById(R.id.romanblack_table_row_title);
            itemText.setText(items.get(pos).getTitle());
        } catch (Exception ex) {
        }

        return cv;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Records the error with device and package details, then always throws a RuntimeException, so
     * callers never continue after it.
     */
    private void logError(String description, Exception e) {
        com.appbuilder.core.ErrorLogger.Error error = new com.appbuilder.core.ErrorLogger.Error();
        error.setDate(new Date(System.currentTimeMillis()));
        if (e.getMessage() != null) {
            error.setDescription(description + " " + e.toString() + " " + e.getMessage());
        } else {
            error.setDescription(description + " " + e.toString());
        }
        error.setDeviceConfiguration(DeviceConfig.get());
        error.setDeviceOS(Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT);
        error.setDeviceUID(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        error.setProjectID(context.getPackageName());
        ErrorLogger.newError(context, error);
        throw new RuntimeException();
    }
}
