/*
 * Static helpers for a chat app: input validation, dialogs, pixel conversion, network state, and
 * local storage of messages and conversations through DataFramework entities, with remote users
 * and messages read through Parse. Messages arriving from Parse objects are converted to Message,
 * matched to a conversation (created on demand), and inserted only if an identical row is absent.
 * Conversation listing first refreshes each conversation's lastmessageAt from its newest stored
 * message, then sorts by it. All SQL filters are built by string concatenation, with text values
 * passed through escapeSql.
 */
package com.sytara.jrodrigo.whatschat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {
	
    /**
     * Usernames must be 3 to 15 characters drawn from letters, digits, underscore and hyphen.
     */
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_-]{3,15}$");
    /**
     * One shared formatter with a Spanish locale and two spaces between date and time;
     * getDateString uses it.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("dd/MMM/yy  HH:mm", new Locale("es", "ES"));

    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    public static String getString(Context ctx, int id) {
        return ctx.getResources().getString(id);
    }
    
	public static final boolean isValidEmail(CharSequence target) {
	    // Emails longer than 50 characters are rejected even if the pattern matches.
	    return (!TextUtils.isEmpty(target) && target.length() <= 50 && Patterns.EMAIL_ADDRESS.matcher(target).matches());
	}
	
	private static final boolean isValidUser(CharSequence target) {
	    return (!TextUtils.isEmpty(target) && USERNAME.matcher(target).matches());
	}
	
	public static final boolean isValidPassword(CharSequence target) {
	    return (!TextUtils.isEmpty(target) && target.length() >= 5);
	}
	
	public static final boolean isValidUserName(String target) {
		if (!TextUtils.isEmpty(target)) {
			if (target.contains("@")) {
				return isValidEmail(target);
			}
			else 
				return isValidUser(target);
		}
		
		return false;
	}
	
	public static final void showDialog(Context ctx, String title, String msg, String okButtonText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
   		builder.setTitle(title)
   			   .setMessage(msg) 
      		   .setCancelable(false)
      		   .setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
      			   public void onClick(DialogInterface dialog, int id) {
      				   // Cancelling is the only button action; the dialog cannot be dismissed
      				   // otherwise because it is not cancelable.
      				   dialog.cancel();
      			   }
      		   });
      		   
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	public static int dpToPx(int dp) {
	    // Uses the system display density, not a Context's; the result is truncated, so 10 dp at
	    // density 1.5 gives 15 px and 15 px converts back to 10 dp.
	    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	
	public static int pxToDp(int px) {
	    return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}
	
	private static Message parseObjectToMessage(ParseObject o) {
		// The conversation id is set to -1 here; the overloads taking a conversation id, or a
		// lookup, decide where the message is stored.
		return new Message(o.getString("senderId"), 
						   o.getString("recipientId"), 
						   o.getString("messageText"), 
						   o.getLong("date"), 
						   -1);
	}
	
	public static ParseUser getParseUser(String username) {
		ParseUser u = null;
		try {
			// Synchronous Parse query; the first match is returned, and null results when nothing
			// matches or the query throws.
			List<ParseUser> l = ParseUser.getQuery().whereEqualTo("username", username).find();
			if (!l.isEmpty())
				u = l.get(0);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return u;
	}
	
	public static boolean guardarMensajeDB(ParseObject o, boolean fromPushOrParse) {
		return guardarMensajeDB(parseObjectToMessage(o), fromPushOrParse);
	}
	
	public static boolean guardarMensajeDB(Message m, boolean fromPushOrParse) {
		boolean saved;
		// When false, the message's own conversation_id is used as given.
		if (!fromPushOrParse)
			saved = guardarMensajeDB(m.conversation_id, m);
		else {
			//guardamos el mensaje en su conversacion, si la tiene, o creamos una y lo guardamos ahí.
			Conversation c = obtenerConversacionDB(m.receiverId, m.senderId, false);
			if (c != null)
				saved = guardarMensajeDB(c.id, m);
			else {
				// crearConversacionDB returns an existing non-deleted conversation if one exists,
				// otherwise inserts a new one.
				c = crearConversacionDB(m.receiverId, m.senderId);
				saved = guardarMensajeDB(c.id, m);
			}
		}
		return saved;
	}
	
	public static boolean guardarMensajeDB(long conversationId, ParseObject o) {
		return guardarMensajeDB(conversationId, parseObjectToMessage(o));
	}
	
	public static boolean guardarMensajeDB(long conversationId, Message mensaje) {
		boolean saved;
		//evitar repeticiones de mensajes
		List<Entity> msgs = DataFramework.getInstance().getEntityList("Messages","sender = '" + escapeSql(mensaje.senderId) + "'" + " and " + "receiver = '" + escapeSql(mensaje.receiverId) + "'" + " and " + "msg = '" + escapeSql(mensaje.message) + "'" + " and " + "date = '" + mensaje.date  + "'" + " and " + "conversation_id = '" + conversationId  + "'");
		if (msgs.isEmpty()) {
			Entity ent = new Entity("Messages");
			ent.setValue("sender", mensaje.senderId);
			ent.setValue("receiver", mensaje.receiverId);
			ent.setValue("msg", mensaje.message);
			// The date is stored as a string and parsed back with Long.valueOf when read.
			ent.setValue("date", mensaje.date + "");
			ent.setValue("conversation_id", conversationId);
			ent.save();
			saved = true;
		} else
			saved = false;
		
		return saved;
	}
	
	//ordenados por fecha asc
    public static List<Message> obtenerMensajesDB(String sender, String receiver) {
        // Both names go into one IN list, so with u1 and u2 this matches u1 to u2 and u2 to u1 in
        // either direction.
        String target = "('" + escapeSql(sender) + "','" + escapeSql(receiver) + "')";
    	List<Entity> msgs = DataFramework.getInstance().getEntityList("Messages","sender in " + target + " and " + "receiver in " + target, "date asc");

        List<Message> m = new ArrayList<Message>();
        for(Entity e : msgs)
        	m.add(new Message(e.getString("sender"), e.getString("receiver"), e.getString("msg"), Long.valueOf(e.getString("date")).longValue(), e.getLong("conversation_id")));
		return m;
    }
    
    // ordenados por fecha asc
    public static List<Message> obtenerMensajesDB(long conversationId) {
        List<Entity> msgs = DataFramework.getInstance().getEntityList("Messages","conversation_id = '" + conversationId + "'", "date asc");

        List<Message> m = new ArrayList<Message>();
        for(Entity e : msgs)
        	m.add(new Message(e.getString("sender"), e.getString("receiver"), e.getString("msg"), Long.valueOf(e.getString("date")).longValue(), conversationId));
		return m;
    }
    
    public static Conversation crearConversacionDB(String sender, String receiver) {
    	// Checks only non-deleted conversations with this exact sender and receiver order.
    	Conversation c = obtenerConversacionDB(sender, receiver, false);
    	if (c == null) {
        	Entity ent = new Entity("Conversation");
			ent.setValue("sender", sender);
			ent.setValue("receiver", receiver);
			long date = new Date().getTime();
			ent.setValue("createdAt", date + "");
			ent.setValue("deleted", 0);
			ent.setValue("unreaded", 0);
			ent.setValue("lastmessageAt", "0");
			ent.save();
	        // The id is read after save so the returned Conversation refers to the new row.
	        long id = ent.getId();
	        c = new Conversation(id, sender, receiver, date, 0, 0, 0);
    	}

        return c;
    }
    
    /*
     * Una única conversación entre sender y receiver.
     */
    public static Conversation obtenerConversacionDB(String sender, String receiver, boolean deleted) {
        // The deleted flag is compared as '1' or '0'; only the first matching row is used.
        List<Entity> cs = DataFramework.getInstance().getEntityList("Conversation", "sender = '" + escapeSql(sender) + "'" + " and " + "receiver = '" + escapeSql(receiver) + "'" + " and " + "deleted = '" + (deleted ? 1 : 0) + "'");
        Conversation conversation;
        if (!cs.isEmpty()) {
        	Entity e = cs.get(0);
        	conversation = new Conversation(e.getId(), e.getString("sender"), e.getString("receiver"), Long.valueOf(e.getString("createdAt")).longValue(), e.getInt("deleted"), e.getInt("unreaded"), Long.valueOf(e.getString("lastmessageAt")));
        } else
        	conversation = null;
		
		return conversation;
    }
    
    public static List<Conversation> obtenerConversacionesDB(boolean deleted) {
    	// Must run before the query so the ordering by lastmessageAt reflects the newest stored
    	// messages.
    	setConversationsLastMessageDates();
        List<Entity> es = DataFramework.getInstance().getEntityList("Conversation", "deleted = '" + (deleted ? 1 : 0) + "'", "lastmessageAt desc");
        
        List<Conversation> cs = new ArrayList<Conversation>();
        for (Entity e : es)
        	cs.add(new Conversation(e.getId(), e.getString("sender"), e.getString("receiver"), Long.valueOf(e.getString("createdAt")).longValue(), e.getInt("deleted").intValue(), e.getInt("unreaded").intValue(), Long.valueOf(e.getString("lastmessageAt"))));
		
		return cs;
    }
    
    public static void addUnreadedMessageCount(String sender, String receiver) {
    	Conversation c = obtenerConversacionDB(sender, receiver, false);
    	// A missing conversation is created first, so the counter always has a row to update.
    	if (c == null)
    		c = crearConversacionDB(sender, receiver);
    	
    	int unreaded = c.unreaded;
        Entity ent = new Entity("Conversation", c.id);
		// Pre-increment writes the new value: a count of 3 is saved as 4.
		ent.setValue("unreaded", ++unreaded);
		ent.save();
    }
    
    public static void removeUnreadedMessageCount(long conversationId) {
    	Entity ent = new Entity("Conversation", conversationId);
		ent.setValue("unreaded", 0);
		ent.save();
    }
    
    private static void setConversationsLastMessageDates() {
    	// Only non-deleted conversations are refreshed; conversations with no messages keep their
    	// current value.
    	List<Entity> cs = DataFramework.getInstance().getEntityList("Conversation", "deleted = '0'");
    	for (Entity c : cs) {
    		List<Message> l = obtenerMensajesDB(c.getId());
    		if (!l.isEmpty()) {
            	// Messages come back ordered by date ascending, so the last element holds the
            	// newest date.
            	c.setValue("lastmessageAt", l.get(l.size() - 1).date);
        		c.save();
    		}
    	}
	}

	public static String getDateString(long date) {
		return df.format(new Date(date));
	}
	
	public static String getColorConversation(long conversationId) {
		// Returns the conversation's color column as stored by setColorConversation.
		return new Entity("Conversation", conversationId).getString("color");
    }
	
	public static void setColorConversation(long conversationId, String color) {
		Entity ent = new Entity("Conversation", conversationId);
		ent.setValue("color", color);
		ent.save();
    }
	
	public static int getConnectivityStatus(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // No active network, or a type other than Wi-Fi or mobile, yields TYPE_NOT_CONNECTED.
	    if (null != activeNetwork) {
	        if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
	            return TYPE_WIFI;
	        
	        if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
	            return TYPE_MOBILE;
	    } 
	    return TYPE_NOT_CONNECTED;
	}

	// Escapes single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String value) {
		// Doubles each quote, so O'Brien becomes O''Brien; null is returned as null and then
		// concatenates into the filter as the text null.
		return value == null ? null : value.replace("'", "''");
	}
}
