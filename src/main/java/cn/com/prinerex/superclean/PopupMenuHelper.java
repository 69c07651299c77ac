/*
 * Shows a string list in a focusable popup below an anchor view and reports taps by row position.
 * setItems must run before show so the popup has a ListView to display, and setListener before any
 * tap arrives. The helper is itself the list's click listener, so every tap comes back through
 * onItemClick.
 */
package cn.com.prinerex.superclean;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A list of items in a popup under an anchor view. Tapping item i dismisses the popup and calls
 * the listener with i.
 */
public class PopupMenuHelper implements AdapterView.OnItemClickListener {

    public interface OnMenuItemSelectedListener {
        void onMenuItemSelected(int id);
    }

    private final Context context;
    /**
     * One PopupWindow for the helper's whole life; setItems only swaps its content, so repeated
     * show calls reuse the same window.
     */
    private final PopupWindow popupWindow;
    private OnMenuItemSelectedListener listener;

    public PopupMenuHelper(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xff424242));
    }

    public void setItems(String[] items) {
        ListView listView = new ListView(context);
        // The id handed to the listener is the row position, so the order of items fixes the ids:
        // the second string gives 1.
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(this);
        popupWindow.setContentView(listView);
    }

    public void setListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        popupWindow.showAsDropDown(anchor);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        popupWindow.dismiss();
        listener.onMenuItemSelected(position);
    }
}
