/*
 * Shows one chat between two usernames as a list and lets the user send messages and recolor the
 * screen. Arguments set by newInstance are read in onCreate, which also builds the MessageAdapter;
 * onViewCreated then wires the action bar, the stored color and the send button, and onResume
 * reloads the history. Sending passes the message to Utils.guardarMensajeDB and pushes it to the
 * receiver's channel. Only after the push succeeds is it added to the adapter, whose non-history
 * add also saves a ParseMessage under a two-user ACL. History comes from Utils.obtenerMensajesDB
 * and is redrawn after the receiver's pending ParseMessages are pulled from the server.
 */
package com.sytara.jrodrigo.whatschat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SendCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationFragment extends ListFragment{ 
	MessageAdapter messageAdapter;
	ParseUser receiverUser;
	ParseUser senderUser;
	/**
	 * Action bar of the host MainActivity, assigned in onViewCreated; setColor draws on it, so
	 * colors can only be applied once the view exists.
	 */
	ActionBar ab;
	String receiverUsername;
	String senderUsername;
	/**
	 * Key for this conversation's stored messages and its saved color, taken from the arguments.
	 */
	long conversationId;

	public ConversationFragment(){
		
	}
	
	/**
	 * Packs the three values into the arguments bundle, which Android keeps when it re-creates the
	 * fragment; onCreate reads them back under the same keys, so the key strings here and there
	 * must match.
	 */
	public static ConversationFragment newInstance(long conversationId, String senderUsername, String recipientUsername){
		ConversationFragment f = new ConversationFragment();
		
		Bundle args = new Bundle();
		args.putLong("conversationId", conversationId);
		args.putString("senderUsername", senderUsername);
		args.putString("recipientUsername", recipientUsername);
		f.setArguments(args);
		
		return f;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
    	// invoked.
    	setHasOptionsMenu(true);
    	
    	conversationId = getArguments().getLong("conversationId");
    	this.senderUsername = getArguments().getString("senderUsername");
    	this.receiverUsername = getArguments().getString("recipientUsername");
		
    	// Resolves both usernames to ParseUser objects; the adapter's ACL grants read and write
    	// access to exactly these two users.
    	this.senderUser = Utils.getParseUser(senderUsername);
		this.receiverUser = Utils.getParseUser(receiverUsername);
		
		// Initialize the message adapter
        this.messageAdapter = new MessageAdapter(this);

        // Bind the message adapter to the list view
        setListAdapter(messageAdapter);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	inflater.inflate(R.menu.fragment_colors_action, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Home, the up arrow enabled in onViewCreated, behaves like Back; changecolors opens the
	    // color picker; any other item goes to the superclass.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	getActivity().onBackPressed();
	            return true;
	        case R.id.changecolors:
	            setSelectColorDialog();
	            return true;
	        default:
	            break;
	    }
	
	    return super.onOptionsItemSelected(item);
    }
    
    /**
     * Each entry of R.array.colores is split at the pipe into a label and a color code, and only
     * the codes feed the dialog; every entry needs at least one pipe, or t[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setSelectColorDialog() { 
    	Resources res = getResources();
    	ArrayList<String> colors = new ArrayList<String>();
    	final ArrayList<String> codes = new ArrayList<String>();
    	String[] stringArray = res.getStringArray(R.array.colores);
    	for (String s : stringArray) {
    	    // The pipe is escaped because split takes a regular expression, in which a bare pipe
    	    // would match the empty string.
    	    String[] t = s.split("\\|");
    	    colors.add(t[0]);
    	    codes.add(t[1]);
    	}
    	
		ListViewDemoAdapter colorAdapter = new ListViewDemoAdapter(this.getActivity(), codes); 
		// Picking row i applies codes.get(i) to the screen and stores it under this conversation
		// id, which onViewCreated reads back the next time the view is built.
		new AlertDialog.Builder(getActivity()).setTitle("Cambiar colores").setAdapter(colorAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
		    	String color = codes.get(i);
		    	setColor(color);
		    	Utils.setColorConversation(conversationId, color);
			}
			
		}).create().show(); 
    }
    
    /**
     * Color.parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException on an
     * unknown string; the same color paints both the action bar and the fragment's root view.
     */
    private void setColor(String color){
    	ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(color));
    	ab.setBackgroundDrawable(colorDrawable);
    	getView().setBackgroundColor(Color.parseColor(color));
    }
    
    /**
     * Renders each color code as a swatch by setting the row TextView's background; rows are
     * recycled through a ViewHolder kept in the view tag, so findViewById runs once per inflated
     * row.
     */
    public class ListViewDemoAdapter  extends ArrayAdapter<String> {

		// View lookup cache
    	
		private class ViewHolder {
		    TextView tvColor;
		}
		
		
		public ListViewDemoAdapter(Context context, List<String> items) {
			super(context, R.layout.color_listitem, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

		    ViewHolder viewHolder; 
		    if (convertView == null) {
		    	convertView = LayoutInflater.from(getContext()).inflate(R.layout.color_listitem, parent, false);
		        viewHolder = new ViewHolder();
		        viewHolder.tvColor = (TextView) convertView.findViewById(R.id.tvcolor);
		        convertView.setTag(viewHolder);
		    } else {
		        viewHolder = (ViewHolder) convertView.getTag();
		    }
		    
			String item = getItem(position);
			viewHolder.tvColor.setBackgroundColor(Color.parseColor(item));
			
		    // Return the completed view to render on screen
		    return convertView;
		}
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment, container, false);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	 
	    // Removes the dividers so message rows sit directly one after another.
	    getListView().setDivider(null);
	    
	    final EditText msg = (EditText) view.findViewById(R.id.msg);
		Button send = (Button) view.findViewById(R.id.send);
		// The cast to MainActivity means this fragment only works inside that activity.
		ab = ((MainActivity)getActivity()).getSupportActionBar();
		ab.setTitle(this.receiverUsername);
    	ab.setDisplayHomeAsUpEnabled(true);
		
		// An empty string means no color was stored for this conversation, and the default look
		// stays.
		String color = Utils.getColorConversation(conversationId);
		if(!color.isEmpty()) setColor(color);
		
		
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = msg.getText().toString();
				// Both the receiver name and the text must be non-empty; otherwise only a toast is
				// shown, and nothing is saved or sent.
				if(!receiverUsername.isEmpty() && !message.isEmpty() ){
					// Construimos el mensaje
					final Message mensaje = new Message(senderUsername, receiverUsername, message, 0, conversationId);
					
					// Guardamos el mensaje enviado
					Utils.guardarMensajeDB(mensaje, false);
					
					// Enviamos la notificación push
					ParsePush push = new ParsePush();
					push.setChannel(receiverUsername.replaceAll("@|\\.", "_"));
					
					// A JSONException here is only printed, and the push is then sent without the
					// data payload.
					try {
						JSONObject o = new JSONObject();
						o.put("msg", mensaje.message);
						o.put("senderId", mensaje.senderId);
						o.put("date", mensaje.date);
						push.setData(o);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					// The message reaches the adapter, and through it the server, only after the
					// push succeeds; on failure an error dialog appears, the text stays in the
					// box, and the earlier guardarMensajeDB call is not undone.
					push.sendInBackground(new SendCallback() {
						@Override
						public void done(ParseException e) {
							if(e != null){
								Utils.showDialog(getActivity(), "", Utils.getString(getActivity(), R.string.senderror), Utils.getString(getActivity(), R.string.accept));
								return;
							}
							
							msg.setText("");
							// historyMode false makes addMessage also save the message to the
							// server as a ParseMessage.
							getMessageAdapter().addMessage(mensaje, MessageAdapter.MENSAJE_ENVIADO, false);
							
						}
					});
				}else{
					Toast.makeText(getActivity(), Utils.getString(getActivity(), R.string.emptymsg), Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
	}

	public String getReceiverUsername() {
		return receiverUsername;
	}

	@Override
	public void onResume() {
		// History is reloaded on every resume, before the superclass runs, so messages that
		// arrived while the fragment was hidden appear.
		this.populateMessageHistory();
		super.onResume();
	}
	
	/**
	 * Shows what obtenerMensajesDB returns straight away, then, when a connection exists, fetches
	 * the ParseMessages sent by the receiver to the sender in ascending date order and hands each
	 * to guardarMensajeDB.
	 */
	private void populateMessageHistory() {
	    List<Message> mensajes = Utils.obtenerMensajesDB(conversationId);
		
		rellenarListado(mensajes);
	    
	    if(Utils.getConnectivityStatus(getActivity()) != Utils.TYPE_NOT_CONNECTED){
	    	ParseQuery<ParseObject> query = ParseQuery.getQuery("ParseMessage");
		    query.whereEqualTo("senderId", this.receiverUsername);
		    query.whereEqualTo("recipientId", this.senderUsername);
		    query.orderByAscending("date");
		    query.findInBackground(new FindCallback<ParseObject>() {
		      public void done(List<ParseObject> messageList, ParseException e) {
		          if (e == null) {		        	  
			          for(ParseObject o : messageList){
			        		boolean saved = Utils.guardarMensajeDB(conversationId, o);
			        		
			        		if(saved){
			        			// Only messages reported as saved are deleted; deleteEventually
			        			// queues the deletion and retries it when offline, while unsaved
			        			// messages stay on the server for the next fetch.
			        			o.deleteEventually();	        			
			        		}						
						}
		          }
		          // The list is redrawn from obtenerMensajesDB even when the query failed.
		          List<Message> mensajes = Utils.obtenerMensajesDB(conversationId);
		        		 // limpiamos listado
				  rellenarListado(mensajes);
		      }
		    });
	    }
	}
	
	/**
	 * Limpiamos el listado de mensajes y rellenamos con la lista pasada como parámetro
	 * @param mensajes
	 */
	public void rellenarListado(List<Message> mensajes){
		// An empty list leaves the current rows in place rather than clearing them.
		if(!mensajes.isEmpty()){
		     // limpiamos listado
		    messageAdapter.deleteAllMessages();
		        
		    // rellenamos listado
	        for(Message m : mensajes){
	        	// Direction comes from comparing the sender with this fragment's senderUsername:
	        	// equal means sent, anything else means received.
	        	if(m.senderId.equals(this.senderUsername))
	        		messageAdapter.addMessage(m, MessageAdapter.MENSAJE_ENVIADO, true);
	        	else
	        		messageAdapter.addMessage(m, MessageAdapter.MENSAJE_RECIBIDO, true);
	        }
		}
	}

	
	public MessageAdapter getMessageAdapter() {
		return messageAdapter;
	}

	/**
	 * Holds each message paired with its direction constant; the direction doubles as the view
	 * type, so a recycled row is only reused for a message of the same direction.
	 */
	public class MessageAdapter extends BaseAdapter{
		public static final int MENSAJE_RECIBIDO = 0;
		public static final int MENSAJE_ENVIADO = 1;
		
	    private LayoutInflater layoutInflater;
	    private List<Pair<Message, Integer>> messages;
	    
	    public MessageAdapter(Fragment f) {
	        layoutInflater = f.getActivity().getLayoutInflater();
	        messages = new ArrayList<Pair<Message, Integer>>();
	    }
	    
		/**
		 * Appends and refreshes first; when historyMode is false it also builds a ParseMessage
		 * with the same four fields and an ACL readable and writable only by the sender and
		 * receiver users, and queues it with saveEventually so it is stored once a connection
		 * exists.
		 */
		public void addMessage(Message message, int direction, boolean historyMode){
	        messages.add(new Pair<Message, Integer>(message, direction));
	        notifyDataSetChanged();
	        
	        if(!historyMode){
		        // Enviamos el mensaje al servidor
				ParseObject parseMessage = new ParseObject("ParseMessage");
				parseMessage.put("senderId", message.senderId);
				parseMessage.put("recipientId", message.receiverId);
				parseMessage.put("messageText", message.message);
				parseMessage.put("date", message.date);
				
				ParseACL pacl = new ParseACL();
				pacl.setPublicReadAccess(false);
				pacl.setPublicWriteAccess(false);
				pacl.setReadAccess(senderUser, true);
				pacl.setReadAccess(receiverUser, true);
				pacl.setWriteAccess(senderUser, true);
				pacl.setWriteAccess(receiverUser, true);
				// Asignamos la seguridad al objeto enviado
				parseMessage.setACL(pacl);
				
				parseMessage.saveEventually();
	        }
		}
		
		public void deleteAllMessages(){
			messages.clear();
			notifyDataSetChanged();
		}
	    
	    @Override
	    public int getCount() {
	        return messages.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return messages.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        // The position serves as the id, so ids change whenever the list is rebuilt.
	        return position;
	    }

	    @Override
	    public int getViewTypeCount () {
	    	// Two view types, MENSAJE_RECIBIDO (0) and MENSAJE_ENVIADO (1); getItemViewType must
	    	// return values within 0..1.
	    	return 2;
	    }
	    
	    @Override
	    public int getItemViewType (int i){
	        return messages.get(i).second;
	    }
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int direction = getItemViewType(position);
			int res;
		
			// A layout is inflated only for a new row; a recycled convertView already has the
			// right layout, because its view type equals the direction.
			if(convertView == null){
				res = 0;
		        if (direction == MENSAJE_RECIBIDO) {
		            res = R.layout.mensaje_izq;
		        } else if (direction == MENSAJE_ENVIADO) {
		            res = R.layout.mensaje_dch;
		        }
		        convertView = layoutInflater.inflate(res, parent, false);
			}
	        
			// Sent rows hide the sender name and received rows show it; views are never swapped
			// between the two types, so a GONE name never carries over into a received row.
			Message message = messages.get(position).first;
	
	        // Asignamos datos al layout
	        if (direction == MENSAJE_RECIBIDO) {
	        	((TextView) convertView.findViewById(R.id.txtSender)).setText(message.senderId);
	        }else{
	        	((TextView) convertView.findViewById(R.id.txtSender)).setVisibility(View.GONE);
	        }
	        ((TextView) convertView.findViewById(R.id.txtMessage)).setText(message.message);
	        ((TextView) convertView.findViewById(R.id.txtDate)).setText(Utils.getDateString(message.date));
	
	        return convertView;
		}
	}	
}
