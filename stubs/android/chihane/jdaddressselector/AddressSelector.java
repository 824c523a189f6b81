// Stands in for JDAddressSelector's chihane.jdaddressselector.AddressSelector: a province, city and county
// picker over the app's asset pcaa.json ("86" maps province ids to names, each id maps to its children).
// Tabs show the picks so far (a tap goes back to that step); a tap on a county, or on a city that has
// no counties, completes the address (street stays null).
package chihane.jdaddressselector;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import chihane.jdaddressselector.model.City;
import chihane.jdaddressselector.model.County;
import chihane.jdaddressselector.model.Province;
import mlxy.utils.Dev;

/**
 * Unlike the library, whose selector gets its places from an address provider and has a fourth,
 * street level, this stub reads every level from the pcaa.json asset and ends at counties.
 */
public class AddressSelector {
    private static final int SELECTED = 0xFFE4393C;
    private final Context context;
    private final LinearLayout view;
    private final TextView[] tabs = new TextView[3];
    private final ArrayAdapter<String> adapter;
    private final List<String> ids = new ArrayList<>();
    private JSONObject data;
    private int step;
    private Province province;
    private City city;
    private OnAddressSelectedListener listener;

    public AddressSelector(Context context) {
        this.context = context;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabRow = new LinearLayout(context);
        int pad = Dev.dp2px(context, 10);
        for (int i = 0; i < 3; i++) {
            final int level = i;
            tabs[i] = new TextView(context);
            tabs[i].setPadding(pad, pad, pad, pad);
            tabs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tabs[i].setGravity(Gravity.CENTER);
            tabs[i].setOnClickListener(v -> show(level));
            tabRow.addView(tabs[i]);
        }
        view.addView(tabRow);
        View line = new View(context);
        line.setBackgroundColor(0xFFE5E5E5);
        view.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, v, position, id) -> pick(position));
        view.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        show(0);
    }

    public View getView() {
        return view;
    }

    public void setOnAddressSelectedListener(OnAddressSelectedListener onAddressSelectedListener) {
        listener = onAddressSelectedListener;
    }

    private JSONObject children(String id) {
        try {
            if (data == null) {
                InputStream in = context.getAssets().open("pcaa.json");
                byte[] bytes = new byte[in.available()];
                int n = 0;
                while (n < bytes.length) n += in.read(bytes, n, bytes.length - n);
                in.close();
                data = new JSONObject(new String(bytes, "UTF-8"));
            }
        } catch (Exception e) {
            throw new RuntimeException("pcaa.json", e);
        }
        return data.optJSONObject(id);
    }

    /** Lists the places of one step: 0 provinces, 1 the cities of the picked province, 2 its counties. */
    private void show(int level) {
        if (level == 1 && province == null || level == 2 && city == null) return;
        step = level;
        String parent = level == 0 ? "86" : level == 1 ? String.valueOf(province.id) : String.valueOf(city.id);
        JSONObject places = children(parent);
        ids.clear();
        adapter.clear();
        if (places != null) {
            for (Iterator<String> it = places.keys(); it.hasNext(); ) {
                String id = it.next();
                ids.add(id);
                adapter.add(places.optString(id));
            }
        }
        tabs[0].setText(province != null ? province.name : "请选择");
        tabs[1].setText(city != null ? city.name : "请选择");
        tabs[2].setText("请选择");
        tabs[1].setVisibility(province != null ? View.VISIBLE : View.GONE);
        tabs[2].setVisibility(city != null && children(String.valueOf(city.id)) != null ? View.VISIBLE : View.GONE);
        for (int i = 0; i < 3; i++) tabs[i].setTextColor(i == level ? SELECTED : Color.DKGRAY);
    }

    private void pick(int position) {
        int id = Integer.parseInt(ids.get(position));
        String name = adapter.getItem(position);
        if (step == 0) {
            province = new Province();
            province.id = id;
            province.name = name;
            city = null;
            show(1);
        } else if (step == 1) {
            city = new City();
            city.id = id;
            city.province_id = province.id;
            city.name = name;
            if (children(String.valueOf(id)) != null) show(2);
            else if (listener != null) listener.onAddressSelected(province, city, null, null);
        } else {
            County county = new County();
            county.id = id;
            county.city_id = city.id;
            county.name = name;
            tabs[2].setText(name);
            if (listener != null) listener.onAddressSelected(province, city, county, null);
        }
    }
}
