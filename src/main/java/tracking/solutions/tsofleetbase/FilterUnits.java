/*
 * Lets the user pick one or several tracked units from the list Registry holds under "Units", in a
 * mode taken from the "Type" extra. In the single modes, tapping an active unit stores its ID as
 * "unitPreference" in default shared preferences and in Registry, returns the unit in a "result"
 * extra and closes the screen. In multiple mode, taps, select all and unselect all edit the
 * comma-separated ID string in result, which starts from Registry's "unitsPreference". Row ticks
 * are redrawn from that string, and the apply button saves it. Typed text narrows the rows to
 * those whose string form starts with it.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;
import java.util.Arrays;

import tracking.solutions.tsofleetbase.entities.Units;

public class FilterUnits extends ActivityBase {
    ListView listView;
    GenericAdapter adapter;
    EditText txtFilter;
    ImageView btnClearFilter;
    LinearLayout lyBarBottom;
    TextView btnApply;
    /**
     * Defaults to SINGLE and is set once in onCreate. It decides what a tap does, whether ticks
     * are drawn, and whether the bottom bar and menu entry appear.
     */
    enumFilterUnitsType type;
    /**
     * Selected unit IDs, each followed by a comma when added by taps, such as "3,7,". split(",")
     * drops the trailing empty piece, giving ["3","7"].
     */
    String result = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            type = enumFilterUnitsType.SINGLE;

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey("Type")) {
                    // An unknown number falls back to SINGLE through fromInteger.
                    type = enumFilterUnitsType.fromInteger(bundle.getInt("Type"));
                }
            }

            setContentView(R.layout.fragment_filter_units);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ChangeActionBar(R.drawable.icon_cancel_48_white, R.color.blue_tso, R.color.white_tso, getString(R.string.filter_units), false, true);
            ToolbarColor(R.color.blue_tso);

            // Starts from the selection last stored in Registry, which the apply button also
            // updates.
            result = Registry.GetInstance().GetAttributeAsString("unitsPreference");

            LoadControls();
        } catch (Exception exc) {exc.printStackTrace();}
    }//onCreate

    private void LoadControls() {
        try {
            txtFilter = (EditText) findViewById(R.id.txtFilter);
            btnClearFilter = (ImageView) findViewById(R.id.btnClearFilter);
            lyBarBottom = (LinearLayout) findViewById(R.id.lyBarBottom);
            btnApply = (TextView) findViewById(R.id.btnApply);

            //Events
            txtFilter.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // Filtering goes through ContainsString below; the clear icon is shown only
                    // while there is text.
                    adapter.getFilter().filter(cs);
                    if (cs.length() > 0)
                        btnClearFilter.setVisibility(View.VISIBLE);
                    else
                        btnClearFilter.setVisibility(View.GONE);
                }
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) { }
                public void afterTextChanged(Editable arg0) { }
            });

            btnClearFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting empty text fires onTextChanged, which re-runs the filter with no
                    // text and hides this icon.
                    txtFilter.setText("");
                }
            });

            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // The selection is written both to default shared preferences and to
                        // Registry.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
                        editor.putString("unitsPreference", result);
                        editor.apply();
                        Registry.GetInstance().SetAttribute("unitsPreference", result);

                        String[] itemsSelect = result.split(",");
                        // When exactly one ID is chosen, it also becomes the single-unit
                        // preference; for example, "7," splits to ["7"].
                        if(itemsSelect.length==1) {
                            editor.putString("unitPreference", itemsSelect[0]);
                            editor.apply();
                            Registry.GetInstance().SetAttribute("unitPreference", itemsSelect[0]);
                        }

                        Intent intent = new Intent();
                        // The result carries no extra; the new selection exists only in the stored
                        // values written above.
                        setResult(ActivityBase.RESULT_OK, intent);
                        finish();
                    }catch (Exception exc){exc.printStackTrace();}
                }
            });

            //Load
            adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<>(), 0) {
                @Override
                protected void LoadItemView(View v, Object obj, int position) {
                    try {
                        // Re-split on every row draw, so ticks always follow the current result
                        // string.
                        String[] itemsSelect = result.split(",");
                        Units item = (Units) obj;
                        TextView txtItemList = (TextView) v.findViewById(R.id.txtItemList);
                        txtItemList.setText(item.ShortName);

                        if (type == enumFilterUnitsType.MULTIPLE) {
                            ImageView imgListview = (ImageView) v.findViewById(R.id.imgListview);
                            // Selected follows the current selection, not a flag left on the
                            // shared unit by an earlier visit, so a later tap on a ticked row
                            // deselects it instead of adding it again.
                            item.Selected = Arrays.asList(itemsSelect).contains(item.ID);
                            if (item.Selected) {
                                imgListview.setVisibility(View.VISIBLE);
                            } else {
                                imgListview.setVisibility(View.INVISIBLE);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } catch (Exception exc) {ExceptionManager.Publish(exc, getClass().getSimpleName(), "LoadItemView");}
                }

                @Override
                protected boolean ContainsString(Object obj, CharSequence constraint) {
                    // Case-insensitive prefix match against the typed filter text
                    return obj.toString().toLowerCase().startsWith(constraint.toString().toLowerCase());
                }
            };
            listView = (ListView)findViewById(R.id.listview);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    try {
                        Units item = (Units) adapter.getItem(position);
                        // Sleeping or suspended units ignore taps in every mode, though the list
                        // is still refreshed.
                        if (!item.Sleep && !item.Suspended) {
                            if (type == enumFilterUnitsType.SINGLE || type ==  enumFilterUnitsType.SINGLE_ALL) {
                                //Change Units
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();
                                editor.putString("unitPreference", item.ID);
                                editor.apply();
                                Registry.GetInstance().SetAttribute("unitPreference", item.ID);

                                Intent intent = new Intent();
                                intent.putExtra("result", item);
                                setResult(ActivityBase.RESULT_OK, intent);
                                finish();
                            } else {
                                // Toggling relies on the Selected flag set while drawing. Removal
                                // rebuilds result from the remaining IDs; for example, "3,7,"
                                // without 3 becomes "7,".
                                if (!item.Selected) {
                                    item.Selected = true;
                                    result += item.ID + ",";
                                } else {
                                    item.Selected = false;
                                    String[] itemsSelect = result.split(",");
                                    result = "";
                                    for (String itemSelect : itemsSelect) {
                                        if (!itemSelect.equals(item.ID))
                                            result += itemSelect + ",";
                                    }
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }catch (Exception exc) {ExceptionManager.Publish(exc, getClass().getSimpleName(), "onItemClick");}
                }
            });

            //Units
            ArrayList<Units> listUnitsTemp = (ArrayList<Units>) Registry.GetInstance().GetAttribute("Units");
            // ArrayList.clone is shallow. Adding the All entry leaves the Registry list untouched,
            // but the Units objects and their Selected flags are shared with it.
            ArrayList<Units> listUnits = (ArrayList<Units>) listUnitsTemp.clone();
            if(type == enumFilterUnitsType.SINGLE_ALL){
                // In SINGLE_ALL, a built-in unit with ID "-1" is placed first so it can be chosen
                // like any other unit.
                listUnits.add(0, new Units("-1", getString(R.string.all)));
            }
            adapter.SetData(listUnits);

            // Posted so a refresh runs once the list view has been attached and laid out.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
            // The apply bar appears only in multiple mode, the one mode in which taps don't close
            // the screen.
            if(type == enumFilterUnitsType.MULTIPLE)
                lyBarBottom.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//LoadControls

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if(type == enumFilterUnitsType.MULTIPLE) {
            // The item id 0 is never checked; onOptionsItemSelected tells the two actions apart by
            // title.
            menu.add(0, 0, 0, getString(R.string.title_select_all)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if(item.getItemId() == android.R.id.home) { setResult(RESULT_CANCELED); finish();}
            // The title doubles as the toggle state: select all switches it to unselect all, and
            // unselect all switches it back.
            if(TextUtils.equals(item.getTitle(), getString(R.string.title_select_all))) {
                item.setTitle(getString(R.string.title_unselect_all));
                for(int i=0;i<adapter.getCount(); i++){
                    Units itemList = ((Units)adapter.getItem(i));
                    if (!itemList.Sleep && !itemList.Suspended) {
                        itemList.Selected = true;
                        result += itemList.ID + ",";
                    }
                }
            } else if (TextUtils.equals(item.getTitle(), getString(R.string.title_unselect_all))){
                item.setTitle(getString(R.string.title_select_all));
                for(int i=0;i<adapter.getCount(); i++){
                    Units itemList = ((Units)adapter.getItem(i));
                    if (!itemList.Sleep && !itemList.Suspended) {
                        itemList.Selected = false;
                    }
                }
                // Clearing result drops every ID, while only active units have their flags reset;
                // ticks follow result on the next redraw.
                result = "";
            }
            adapter.notifyDataSetChanged();
            super.onOptionsItemSelected(item);
        } catch (Exception exc) {exc.printStackTrace();}
        // Always reports the item as handled.
        return true;
    }

    public enum enumFilterUnitsType {
        SINGLE(0),
        MULTIPLE(1),
        SINGLE_ALL(2);
        public int Value = 0;
        enumFilterUnitsType(int val){this.Value = val;}
        public static enumFilterUnitsType fromInteger(int val) {
            // Linear search over the three constants; any other number yields SINGLE.
            for(enumFilterUnitsType i : values()) { if(i.Value == val )  return i; } return SINGLE;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return  super.onContextItemSelected(item);
    }

    @Override
    public void finish(){
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // The cancelled result is set before the base handler closes the activity, so the caller
        // receives it.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        finish();
    }

}
