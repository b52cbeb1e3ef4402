/*
 * Lists the user's conversations and lets them open one or start a new one through the host
 * activity. onAttach keeps the activity as an OnConversationSelectedListener, and item clicks and
 * the new-conversation dialog report to it. Each onResume runs getPendingMessages, which first
 * shows the conversations from Utils.obtenerConversacionesDB. When connected, it then fetches
 * every ParseMessage addressed to the current user, stores each through Utils.guardarMensajeDB,
 * raises the unread count for each stored one, deletes them all from the server and shows the list
 * again. The adapter and onListItemClick share mItems.
 */
package com.sytara.jrodrigo.whatschat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class LobbyFragment extends ListFragment {

	/**
	 * Stays null when the activity does not implement the interface, because onAttach only logs
	 * the failed cast.
	 */
	OnConversationSelectedListener mCallback; 
	private ListViewDemoAdapter adapter;
	EditText usernameNewConvers;
	/**
	 * Backing list of the adapter; it is cleared and refilled in place, and onListItemClick
	 * indexes it by the clicked position.
	 */
	ArrayList<Conversation> mItems;
	/**
	 * Current Parse user, read once in onCreate; its username selects the incoming ParseMessages,
	 * so a later change of user is only seen once the fragment is created again.
	 */
	ParseUser user;
	
    // Container Activity must implement this interface
    public interface OnConversationSelectedListener {
        /**
         * Receives the clicked conversation.
         */
        public void onSelectConversation(Conversation con);
        /**
         * Receives the raw text typed in the new-conversation dialog, which may be empty.
         */
        public void onCreateConversation(String otherUsername);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it logs a message
        try {
            mCallback = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            Log.d("ClassCastException", "La Activity debe implementar esta interfaz");
        }
    }
    
    /**
     * Binds a conversation row: the title is the receiver, the description is the last-message
     * date or a no-messages text when lastmessageAt is 0, and the badge shows the unread count.
     */
    public class ListViewDemoAdapter  extends ArrayAdapter<Conversation> {

		// View lookup cache
		private class ViewHolder {
		    TextView tvTitle;
		    TextView tvDescription;
		    TextView tvUnreaded;
		}
		
		public ListViewDemoAdapter(Context context, List<Conversation> items) {
			super(context, R.layout.conversation_listitem, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

		    ViewHolder viewHolder; 
		    if (convertView == null) {
		    	convertView = LayoutInflater.from(getContext()).inflate(R.layout.conversation_listitem, parent, false);
		        viewHolder = new ViewHolder();
		        viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
		        viewHolder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
		        viewHolder.tvUnreaded = (TextView) convertView.findViewById(R.id.unreaded);
		        convertView.setTag(viewHolder);
		    } else {
		        viewHolder = (ViewHolder) convertView.getTag();
		    }
		    
			Conversation item = getItem(position);
			viewHolder.tvTitle.setText(item.receiver);
			if (item.lastmessageAt != 0)
				viewHolder.tvDescription.setText(Utils.getDateString(item.lastmessageAt));
			else
				viewHolder.tvDescription.setText(Utils.getString(getActivity(), R.string.nomessages));
			
			// INVISIBLE keeps the badge's space in the layout; both branches set the visibility,
			// so a recycled row never keeps an old badge.
			if(item.unreaded == 0)
				viewHolder.tvUnreaded.setVisibility(View.INVISIBLE);
			else{
				// Concatenating with an empty string turns the int into text; setText with a plain
				// int would treat it as a resource id.
				viewHolder.tvUnreaded.setText(""+item.unreaded);
				viewHolder.tvUnreaded.setVisibility(View.VISIBLE);
			}

		    // Return the completed view to render on screen
		    return convertView;
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        mItems = new ArrayList<Conversation>();
        
		this.user = ParseUser.getCurrentUser();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	inflater.inflate(R.menu.fragment_add_action, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.newconversation:
	        	showDialogNewConversation();
	            return true;
	        default:
	            break;
	    }
	
	    return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResume() {
        // Runs before super.onResume, so every return to the lobby reloads the list and checks the
        // server.
        getPendingMessages();
        super.onResume();
    }

    

	private void showDialogNewConversation(){
		final EditText input = new EditText(this.getActivity());
		
		new AlertDialog.Builder(this.getActivity())
		  .setTitle(Utils.getString(getActivity(), R.string.newconversation))
		  .setMessage(Utils.getString(getActivity(), R.string.username))
		  .setView(input)
		  .setNegativeButton(Utils.getString(getActivity(), R.string.cancel), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		          dialog.cancel();
		      }
		  })
		  .setPositiveButton(Utils.getString(getActivity(), R.string.create), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        String value = input.getText().toString();
		        // The value is passed on unchecked, empty input included.
		        mCallback.onCreateConversation(value);
		    }
		  }).show();
	}
	
	/**
	 * Comprobamos si hay mensajes sin leer
	 */
	private void getPendingMessages(){
		List<Conversation> cs = Utils.obtenerConversacionesDB(false);
		
		mItems.clear();
        mItems.addAll(cs);

        // A fresh adapter is built over mItems each time, rather than notifying the old one.
        this.adapter = new ListViewDemoAdapter(this.getActivity(), mItems);
        setListAdapter(adapter);
        
	    
	    // When offline, only the stored list is shown.
	    if(Utils.getConnectivityStatus(getActivity()) != Utils.TYPE_NOT_CONNECTED){
	    	ParseQuery<ParseObject> query = ParseQuery.getQuery("ParseMessage");
	    	// Matches every message addressed to the current user, from any sender, with no
	    	// ordering.
	    	query.whereEqualTo("recipientId", user.getUsername());
		    query.findInBackground(new FindCallback<ParseObject>() {
			      public void done(List<ParseObject> messageList, ParseException e) {
			          if (e == null) {
			              // Extraer listado de mensajes
				          for(ParseObject o : messageList){
			        		// Only messages reported as saved raise the unread count for their
			        		// recipient and sender pair; every fetched message is then queued for
			        		// deletion, saved or not.
			        		boolean saved = Utils.guardarMensajeDB(o, true);
			        		
			        		if(saved){
			        			Utils.addUnreadedMessageCount(o.getString("recipientId"), o.getString("senderId"));
			        		}
			        		
			        		// Borramos el mensaje del servidor
			        		o.deleteEventually();
							}
			          }
			          
			          // The lobby may have been left while the query ran; the messages are stored all the same.
			          if (getActivity() == null)
			        	  return;
			          
			          // Actualizamos el listado de mensajes
			          List<Conversation> cs = Utils.obtenerConversacionesDB(false);
					  // limpiamos listado
					  mItems.clear();
					  mItems.addAll(cs);
					  // getActivity() cannot be null here because of the earlier return, and the
					  // adapter is rebuilt with it.
					  adapter = new ListViewDemoAdapter(getActivity(), mItems);
					  setListAdapter(adapter);
			      }
			});
	    }
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lobby_fragment, container, false);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    
	    // Resets the title, the up arrow and the background that the conversation screen's
	    // setColor may have changed.
	    ActionBar ab = ((MainActivity)getActivity()).getSupportActionBar();
		ab.setTitle(Utils.getString(getActivity(), R.string.welcome));
    	ab.setDisplayHomeAsUpEnabled(false);
    	ab.setBackgroundDrawable(getResources().getDrawable( R.drawable.abc_ab_solid_light_holo));
	} 
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    // Get the item that was clicked
	    Conversation item = mItems.get(position);
	    // mCallback is used without a null check, so the host activity has to implement the
	    // interface.
	    mCallback.onSelectConversation(item);
	}
}
