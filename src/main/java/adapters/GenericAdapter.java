/*
 * An ArrayAdapter that keeps two lists: 'items', every row, and 'filtered', the rows currently
 * shown, which counting, getItem and view building read. SetData, AddData, InsertData and
 * RemoveData change both lists and, when MaxSize is positive, trim them to that many rows. Typing
 * into a field that has filterTextWatcher attached runs CustomFilter, which tests each row of
 * 'items' with the subclass's ContainsString. The matches become the new 'filtered' list and are
 * copied into ArrayAdapter's own list too. Subclasses fill rows in LoadItemView and
 * LoadDropDownView.
 */
package adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import exceptions.ExceptionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class GenericAdapter extends ArrayAdapter<Object>{
	
	private Context context;
	private int listViewItem;
	private int dropDownView;
	private List<Object> items;	
	/**
	 * Row cap; zero or less means no limit.
	 */
	public int MaxSize = 0;
	private List<Object> filtered;
	
	/********* CUSTOM FILTER ************/
		private Filter filter;
		public TextWatcher filterTextWatcher;		
		/**
		 * Hooks for subclasses; the defaults leave the inflated row unchanged.
		 */
		protected void LoadItemView(View rowView, Object obj, int position){}			
		protected void LoadDropDownView(View rowView, Object obj){}			
		@Override
		public int getCount() {			
			return ((this.filtered != null)?filtered.size():this.items.size());
		}
	/************************************/
	
	@SuppressWarnings("unchecked")
	public GenericAdapter(Context context, int textViewResourceId,  List<?> objects, int maxsize) {
		// ArrayAdapter keeps this same list, so 'filtered' and the base adapter share it until the
		// first filter result replaces 'filtered'.
		super(context,textViewResourceId , (List<Object>) objects);
		this.context = context;
		listViewItem = textViewResourceId;
		MaxSize = maxsize;
		filtered = (List<Object>) objects;
		// 'items' is a copy, so later changes to one list do not reach the other.
		items = new ArrayList<Object>(objects);

		this.filter = new CustomFilter();
		this.filterTextWatcher = new TextWatcher() {			
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke refilters with the whole current text; Filter runs
				// performFiltering off the UI thread and publishResults on it.
				getFilter().filter(s);
			}
		};		
	}	
	
	/**
	 * The caller's collection is trimmed in place, so it must support remove; with MaxSize 2,
	 * [a,b,c] leaves [b,c].
	 */
	public void SetData(Collection<?> collection)
    {    	
    	if(MaxSize > 0){
	    	// Drop the first entries until the collection fits
	    	while(collection.size() > MaxSize)
	    		collection.remove(collection.iterator().next());    	
    	}
    	this.filtered.clear();
		this.filtered.addAll(collection);
		this.items.clear();
		this.items.addAll(collection);
    	notifyDataSetChanged();    	
    }  	
	
	@Override
	public void clear() {
		// Empties ArrayAdapter's own list, which is 'filtered' until a filter publishes, then both
		// fields; errors here are ignored.
		super.clear();
		try{
			if(filtered!=null)
			filtered.clear();
			if(items!=null)
			items.clear();
		}catch (Exception e) {}
	}
	
	public void AddData(Object obj)
    {       	
    	this.filtered.add(obj);
    	this.items.add(obj);
    	    	
    	// With MaxSize 3, [a,b,c] plus d gives [b,c,d]. 'filtered' then keeps only the rows still
    	// in 'items'.
    	if((MaxSize > 0) && (this.items.size() > MaxSize)){
	    	while(this.items.size() > MaxSize)
	    		this.items.remove(0);    	
	    	this.filtered.retainAll(this.items);	    	
    	}
    	notifyDataSetChanged();
    }  
	
	public void InsertData(Object obj)
    {    	
    	this.filtered.add(0, obj);
    	this.items.add(0, obj);
    	    	
    	// New rows go first, so the cap drops rows from the end: with MaxSize 3, inserting d into
    	// [a,b,c] gives [d,a,b].
    	if((MaxSize > 0) && (this.items.size() > MaxSize)){
	    	while(this.items.size() > MaxSize)
	    		this.items.remove(this.items.size() - 1);    	
	    	this.filtered.retainAll(this.items);	    	
    	}
    	notifyDataSetChanged();
    }  
	
	public void RemoveData(int position)
    {    	
    	// 'filtered' starts as ArrayAdapter's own list, so the row is removed from it once. 'items'
    	// holds every row, so there it is found by object, not by its filtered position.
    	Object obj = getItem(position);
    	this.filtered.remove(position);
    	this.items.remove(obj);
    	notifyDataSetChanged();
    }
	
	public List<Object> getAllItems()
    {    	
    	// The live list, not a copy; changing it skips trimming and does not notify the view.
    	return items;
    }  
	
    @Override
    public Object getItem(int i) {
    	return ((this.filtered == null)?items.get(i):filtered.get(i));
    }
    
    protected boolean ContainsString(Object obj, CharSequence constraint) {
    	// With this default no row matches, so any filter shows nothing until a subclass overrides
    	// it.
    	return false;
    }
    
    public void setDropDownViewResource(int resource) {
        // Stored for getDropDownView only; until this is called the field is zero.
        dropDownView = resource;    
    }
    
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
		
    	View rowView = view;
    	try {              	                
    		if (rowView == null) {
    			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			// Inflated without a parent, so layout parameters from the row's root element are
    			// not applied.
    			rowView = vi.inflate(listViewItem, null);
    		}			
    		
    		Object obj = ((this.filtered == null)?items.get(pos):filtered.get(pos));
    		
    		if(obj != null)
    			LoadItemView(rowView,obj,pos);    		    			
    	} catch (Exception exc) {
    		// Failures are reported, and the row is returned as far as it was built, or null if
    		// inflating failed.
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
    		
    		// Reads 'filtered' directly; unlike getView there is no fallback to 'items'.
    		Object obj = filtered.get(pos);
    		
    		if(obj != null)
    			LoadDropDownView(rowView,obj);    		
    		
    	} catch (Exception exc) {
    		ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "getView");
    	}
		return rowView;
    		
    }

  	@Override
	public Filter getFilter() {
		if(filter == null)
			this.filter = new CustomFilter();
		return filter;
	}
	
	
	private class CustomFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {		
			// The lowercased text is what ContainsString receives, so overrides should compare in
			// lowercase.
			String s = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			if(s!=null){
				List<Object> filt = new ArrayList<Object>();
				List<Object> lItems = new ArrayList<Object>();
				synchronized (this) {				
					// The loop below works on this snapshot, not on the live 'items' list.
					lItems.addAll(items);
				}
				for(int i = 0, l = lItems.size(); i < l; i++)
				{
					Object m = lItems.get(i);
					if(ContainsString(m,s))				
						filt.add(m);
				}
				result.count = filt.size();
				result.values = filt;
			}else
			{   
				synchronized(this)
				{
					result.values = items;
					result.count = items.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// 'filtered' now refers to the result list, separate from 'items'; ArrayAdapter's list
			// is then refilled from it so base methods see the same rows.
			filtered = (ArrayList<Object>)results.values;
			notifyDataSetChanged();
			GenericAdapter.super.clear();
			for(int i = 0, l = filtered.size(); i < l; i++)
				add(filtered.get(i));
			notifyDataSetInvalidated();
		}
		
	}

}
