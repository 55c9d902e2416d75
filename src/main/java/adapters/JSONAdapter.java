/*
 * A BaseAdapter over JSONArray rows, with 'items' holding every row and 'filtered' the rows shown;
 * outside filtering both usually refer to the same array. SetData, AddData and InsertData replace
 * or extend the rows. RemoveData rebuilds 'items' and reruns the filter. CustomFilter, driven by
 * filterTextWatcher, keeps the objects for which the subclass's ContainsString returns true. Views
 * come from one layout and are filled by LoadItemView and LoadDropDownView.
 */
package adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;

import exceptions.ExceptionManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONAdapter extends BaseAdapter {
	
	private Context context;
	private int listViewItem;
	private int dropDownView;
	private JSONArray items;
	private JSONArray filtered;
	
	/********* CUSTOM FILTER ************/
		private Filter filter;
		public TextWatcher filterTextWatcher;		
		protected void LoadItemView(View rowView, JSONObject obj, int position){}			
		protected void LoadDropDownView(View rowView, JSONObject obj){}			
		@Override
		public int getCount() {			
			return (this.filtered != null)?this.filtered.length():this.items.length();
		}
		@Override
		public long getItemId(int position) {			
			// Every row reports id 0, so callers cannot tell rows apart by id.
			return 0;
		}
	/************************************/
	
	public JSONAdapter(Context context, int textViewResourceId,  JSONArray objects) {
		super();
		this.context = context;
		listViewItem = textViewResourceId;		
		// Nothing else sets the drop-down layout, so it is the row layout, as in ArrayAdapter.
		dropDownView = textViewResourceId;
		// 'filtered' starts as the same array as 'items', as SetData leaves them, until a filter
		// publishes.
		filtered = objects;
		items = objects;

		this.filter = new CustomFilter();
		this.filterTextWatcher = new TextWatcher() {			
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				getFilter().filter(s);
			}
		};		
	}	
	
	public void SetData(JSONArray collection)
    {    	
		// Pointing both fields at the new array drops any active filter result.
		filtered = collection;
		items = collection;
    	notifyDataSetChanged();    	
    }  
	
	public void AddData(JSONArray collection) throws JSONException
    {    	
		// If either field is null it gets its own new array, and the loop below then puts each row
		// into both.
		if(filtered == null)
    		filtered = new JSONArray();
		
		if(items == null)
    		items = new JSONArray();
				
		for(int i=0; i< collection.length(); i++){
			// While both fields hold the same array, one put adds the row to both.
			if(filtered != items)
				filtered.put(collection.get(i));
			items.put(collection.get(i));
		}	    	
    	notifyDataSetChanged();    	
    }  
	
	public void InsertData(JSONArray collection) throws JSONException
    {    	
		if(filtered == null)
    		filtered = new JSONArray();
		
		if(items == null)
    		items = new JSONArray();
		
		if(collection.length() > 0)
		{	
			if(items.length() > 0){
				// Joins the two arrays as text: with collection [x] and items [a,b], the stripped
				// strings are x and a,b, which parse as [x,a,b].
				String add = collection.toString();
				String original = items.toString();
				add = add.substring(1, add.length() - 1);
				original = original.substring(1, original.length() - 1);
				
				// Parsing builds new objects, so earlier references to rows no longer match them,
				// and both fields share the result, clearing any filter.
				JSONArray res = new JSONArray("["+add+","+original+"]");
				items = res;
				filtered = res;
			}else{
				filtered = collection;
				items = collection;
			}
		}	    	
    	notifyDataSetChanged();    	
    }
	
	public void AddData(JSONObject obj)
    {    	
    	// Both fields must already hold arrays here.
    	if(this.filtered != this.items)
    		this.filtered.put(obj);
    	this.items.put(obj);    	    	
    	notifyDataSetChanged();    	
    }
	
	public void RemoveData(int position)
    {    	
		try {
			// The row at this visible position, or null if the position is out of range.
			JSONObject obj = getItem(position);
			if(items != null)
			{
				JSONArray tmp = new JSONArray();
				for(int i=0; i< items.length(); i++)
					if(items.getJSONObject(i) != obj)
						tmp.put(items.get(i));					
				items = tmp;
				// The filter runs with empty text, so rows stay visible only if ContainsString
				// accepts empty text; 'filtered' changes only when the result is published.
				getFilter().filter("");				
			}
		} catch (Exception e) {}    	
    }
	
	public JSONArray getAllItems()
    {    	
    	return items;
    }
	
    @Override
    public JSONObject getItem(int i) {
    	JSONObject result = null;
    	try {
			// Out-of-range positions and non-object elements give null rather than an error.
			result = (this.filtered == null)?items.getJSONObject(i):filtered.getJSONObject(i);
		} catch (Exception e) {}
    	return result;
    }
    
    protected boolean ContainsString(JSONObject obj, CharSequence constraint) {
    	// The default matches nothing, so every filter result is empty until overridden.
    	return false;
    }    
        
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
		
    	View rowView = view;
    	try {              	                
    		if (rowView == null) {
    			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			rowView = vi.inflate(listViewItem, null);
    		}			
    		
    		JSONObject obj = (this.filtered == null)?items.getJSONObject(pos):filtered.getJSONObject(pos);			    		
    		if(obj != null)
    			LoadItemView(rowView,obj,pos);    		    			
    	} catch (Exception exc) {
    		ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "getView");
    	}
		return rowView;
	}
    
    @Override
    public View getDropDownView(int pos, View convertView, ViewGroup parent) {
    	View rowView = convertView;
    	try {              	                
    		if (rowView == null) {
    			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			rowView = vi.inflate(dropDownView, null);
    		}			
    		
    		// Reads 'filtered' directly, with no fallback to 'items'.
    		JSONObject obj = filtered.getJSONObject(pos);
    		
    		if(obj != null)
    			LoadDropDownView(rowView,obj);    		
    		
    	} catch (Exception exc) {
    		ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "getView");
    	}
		return rowView;
    		
    }

	public Filter getFilter() {
		if(filter == null)
			this.filter = new CustomFilter();
		return filter;
	}
	
	
	private class CustomFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {		
			// Lowercased with the device locale before ContainsString sees it.
			String s = constraint.toString().toLowerCase(Locale.getDefault());
			FilterResults result = new FilterResults();
			if(s!=null){
				JSONArray filt = new JSONArray();
				JSONArray lItems = new JSONArray();
				synchronized (this) {				
					// The loop reads the same array, not a copy, with its length fixed when the
					// loop starts.
					lItems = items;
				}
				for(int i = 0, l = lItems.length(); i < l; i++)
				{
					JSONObject m;
					try {
						// Elements that are not objects throw and are skipped.
						m = lItems.getJSONObject(i);
						if(ContainsString(m,s))				
							filt.put(m);
					} catch (JSONException e) {}										
				}
				result.count = filt.length();
				result.values = filt;
			}else
			{   
				synchronized(this)
				{
					result.values = items;
					result.count = items.length();
				}
			}
			return result;
		}
		
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The shown rows become the result array, separate from 'items' until SetData or
			// InsertData joins them again.
			filtered = (JSONArray)results.values;
			notifyDataSetChanged();
			notifyDataSetInvalidated();
		}		
	}
}
