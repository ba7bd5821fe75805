/*
 * Lets the user pick an account from tbluser, narrowing the list by name as they type, and returns
 * its UserID, UserName and an Attempt flag to the caller in the result intent. DrawUsers re-runs
 * the query on every text change and replaces both Objs and the adapter, so a row position always
 * refers to the Objs entry drawn for it. The first draw lists every user unfiltered.
 */
package com.sellevex.omnipost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectUserActivity extends Activity {

    List<Object> Objs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_user);

        DrawUsers(false);

        EditText SearchVar = (EditText) findViewById(R.id.SearchUsers);
        SearchVar.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // Each keystroke runs a fresh query; clearing the box gives the pattern '%%',
                // which matches every user with a non-null name instead of skipping the filter.
                DrawUsers(true);
            }
        });

        ListView UserList = (ListView) findViewById(R.id.UserList);
        UserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) { // get the user for the selected row

                // hide keyboard
                EditText searchVar = (EditText)findViewById(R.id.SearchUsers);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchVar.getWindowToken(), 0);

                // Row i matches Objs because DrawUsers adds one map per Objs entry, even when a
                // field read fails.
                JSONObject c = (JSONObject) Objs.get(i);
                try {
                    // set login data
                    Bundle bundle = new Bundle();

                    bundle.putString("UserID", c.getString("UserID"));
                    bundle.putString("UserName", c.getString("UserName"));

                    // flag attempt = 0 when a password is set, otherwise attempt = 1
                    if (c.getString("Password").length()>0) {// password protected
                        bundle.putString("Attempt", "0");
                    }
                    else {// not password protected
                        bundle.putString("Attempt", "1");
                    }

                    // return to calling activity
                    Intent mIntent = new Intent();
                    // If reading UserID, UserName or Password throws, no result is set and the
                    // screen stays open.
                    mIntent.putExtras(bundle);
                    setResult(RESULT_OK, mIntent);
                    finish();
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private Boolean DrawUsers(boolean UseFilter) { // the list rows are drawn from the JSON object variable Objs

        ListView UserList = (ListView) findViewById(R.id.UserList);
        // Read from the box on each call, so the filter uses the full current text, not just the
        // changed characters.
        final String SearchText = ((EditText) findViewById(R.id.SearchUsers)).getText().toString();

        if (UseFilter == true) {
            // escape quotes so the search text stays a string literal
            Objs = Database.Execute(this, "select * from tbluser where (Username like '%" + SearchText.replace("'", "''") + "%')");
        }
        else {
            Objs = Database.Execute(this, "select * from tbluser");
        }

        Integer Rows = Objs.size();

        // An empty result, such as a filter matching no names, removes the adapter so the list
        // shows no rows.
        if (Rows == 0) {
            UserList.setAdapter(null);
            return false;
        }

        List<HashMap<String, String>> MediaArray = new ArrayList<HashMap<String, String>>();

        for (Integer z = 0; z < Rows; z++)
        {
            HashMap<String, String> map = new HashMap<String, String>();
            JSONObject c = (JSONObject) Objs.get(z);
            try {
                map.put("KEY_INDICATOR", "0");
                map.put("KEY_TITLE", (String)c.get("UserName"));
                // The subtitle is set only for users with a non-empty password, the same test the
                // click handler uses for the Attempt flag.
                if (c.get("Password").toString().length()>0)
                    map.put("KEY_SUBTITLE", "Password Protected");
                // The icon is stored as its resource ID in string form because every map value is
                // a String.
                map.put("KEY_ICON", Integer.toString(R.drawable.user));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MediaArray.add(map);
        }

        BinderData binderData = new BinderData(this, MediaArray);
        UserList.setAdapter(binderData);

        return true;
    }
}
