/*
 * Shows a pick list of service levels (ListType 0) or couriers (any other ListType) and hands the
 * chosen row back through public static fields, while setResult carries only RESULT_OK. Callers
 * set ListType before starting the screen and read SelectedItemID and SelectedItemName after it
 * finishes. DrawRows fills Objs and the adapter in the same order, so the click handler can index
 * Objs by the clicked row's position.
 */
package com.sellevex.omnipost;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectFromList extends ActionBarActivity {

    public static int ListType;
    public static String SelectedItemName;
    /**
     * Written only when ListType is exactly 1, so it keeps its earlier value after a service-level
     * pick.
     */
    public static String SelectedItemCourier;
    public static String SelectedItemID;

    List<Object> Objs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_from_list);

        DrawRows();

        ListView SelectionList = (ListView) findViewById(R.id.SelectionList);
        SelectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) { // get the item for the selected row
                // Position i is valid in Objs because DrawRows adds one map per Objs entry, even
                // when reading a name fails.
                JSONObject c = (JSONObject) Objs.get(i);

                try {
                    SelectedItemID = c.getString("ItemID");
                    SelectedItemName = c.getString("ItemName");
                    if (ListType == 1)
                        SelectedItemCourier = SelectedItemName;

                    setResult(RESULT_OK);

                    finish();
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private Boolean DrawRows() { // the list rows are drawn from the JSON object variable Objs

        // Cleared on each draw so an earlier pick does not carry into this screen; only a row
        // click sets them again.
        SelectedItemID = null;
        SelectedItemName = null;

        ListView SelectionList = (ListView) findViewById(R.id.SelectionList);
        if (ListType == 0) {
            this.setTitle("Select Service Level");
            // Both queries alias their columns to ItemID and ItemName, so row building and the
            // click handler read one shape for either list; rows with an empty name are left out.
            Objs = Database.Execute(this, "select  ServiceLevelID as ItemID, ServiceLevelName as ItemName  from tblServiceLevel where  length(ServiceLevelName)>0");
        } else {
            this.setTitle("Select Courier");
            Objs = Database.Execute(this, "select CourierID as ItemID, CourierName as ItemName from tblCourier where  length(CourierName)>0;");
        }

        Integer Rows = Objs.size();

        // With no rows the adapter is removed, the list shows nothing and false is returned.
        if (Rows == 0) {
            SelectionList.setAdapter(null);
            return false;
        }

        List<HashMap<String, String>> MediaArray = new ArrayList<HashMap<String, String>>();

        for (Integer z = 0; z < Rows; z++)
        {
            HashMap<String, String> map = new HashMap<String, String>();
            JSONObject c = (JSONObject) Objs.get(z);
            try {
                map.put("KEY_INDICATOR", "0");
                map.put("KEY_TITLE", (String)c.get("ItemName"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MediaArray.add(map);
        }

        BinderData binderData = new BinderData(this, MediaArray);
        SelectionList.setAdapter(binderData);

        return true;
    }
}
