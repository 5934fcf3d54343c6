/*
 * Shows and edits the profile of one chat room. onCreate gets the current user and the room named
 * by the "roomId" extra from the ChatDB singleton, then fills in the type description, name,
 * creation day and custom name. onStart rebuilds the clickable lists of owner, members and invited
 * people, and locks the name field for anyone but the owner. Tapping a person opens
 * ChatUserProfileActivity through openChatUserProfile. save writes a changed room name (owner
 * only) and the custom name and then leaves; cancel leaves without writing. The chatRoom,
 * currentUser and chatDb fields set in onCreate are used by every later step.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.spb.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import font.FontUtils;
import app.ui.listeners.InternalLinkMovementMethod;
import logging.Logger;
import utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class ChatRoomProfileActivity extends ChatCommonParentActivity {
	
	/**
	 * Room name field; onStart disables it unless the current user's roomId equals the room's
	 * ownerId.
	 */
	public EditText nameET = null;
	public EditText customNameET = null;
	/**
	 * Loaded once in onCreate and read by onStart, save and the click handlers, so it must be set
	 * before any of them run.
	 */
	public ChatRoom chatRoom = null;
	public ChatRoomRecord currentUser = null;
	public ChatDB chatDb = null;
	/**
	 * Name as loaded, kept so save writes the name only when the trimmed edit differs from it.
	 */
	public String originalName = null;

	@Override
	@SuppressLint("NewApi")
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat_room_profile);
		nameET = (EditText) findViewById(R.id.name);
		TextView chatTypeTV = (TextView) findViewById(R.id.chat_type_TV);
		TextView dayCreatedET = (EditText) findViewById(R.id.day_created_ET);
		customNameET = (EditText) findViewById(R.id.custom_name);
		
		chatDb = ChatDB.getInstance();
		// getChatUserById is called with null here to get the current user; without one ownership
		// cannot be decided, so the page closes.
		currentUser = chatDb.getChatUserById(null);
		if (currentUser==null) {
			finish();
			return;
		}

		
		String roomId = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			roomId = extras.getString("roomId", null);
		// A missing bundle and a missing extra both leave roomId null and close the page; because
		// finish() is called inside onCreate, Android skips onStart, which would otherwise
		// dereference chatRoom.
		if (roomId==null) {
			finish();
			return;
		}

		chatRoom = chatDb.getChatRoomById(roomId);
		// Unknown room id: the page closes and a not-found toast is shown.
		if (chatRoom==null) {
			finish();
			AGActionBarActivity.showToast(this.getResources().getString(R.string.object_not_found));
			return;
		}

		// These inherited flags are reset on every creation of the page.
		invitedMembersWereChanged = false;
		active = false;

		ChatHotel ch = chatDb.getChatHotelById(chatRoom.hotelId);
		// Types 1 to 4 each pick their own description resource with the hotel's name filled in;
		// any other type leaves the text empty.
		String chatTypeTxt = "";
		if (chatRoom.type==2)
			chatTypeTxt = String.format(getString(R.string.chat_private_desc),ch.name);
		else if (chatRoom.type==1)
			chatTypeTxt = String.format(getString(R.string.chat_general_desc),ch.name);
		else if (chatRoom.type==4)
			chatTypeTxt = String.format(getString(R.string.chat_direct_to_partner_desc),ch.name);
		else if (chatRoom.type==3)
			chatTypeTxt = String.format(getString(R.string.chat_partner_news_line_desc),ch.name);
		
		
		chatTypeTV.setText(chatTypeTxt);

		originalName = chatRoom.name;
		nameET.setText(chatRoom.name);
		// The numeric yyyy-MM-dd pattern gives digits only, and the fixed locale keeps the output
		// independent of the device setting.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
		dayCreatedET.setText(sdf.format(chatRoom.dateCreated));
		customNameET.setText(chatRoom.customName);

		String toolbarTitle = this.getResources().getString(R.string.chat_room_profile);
		this.updateToolbar(toolbarTitle);
	}	

	@Override
	public final void onStart() {
		// onStart runs again each time the page returns to the foreground, for example back from a
		// user profile, so the lists are rebuilt here rather than once in onCreate.
		super.onStart();
		
		LinearLayout customNameLL = (LinearLayout) findViewById(R.id.custom_name_LL);
		String ownerId = chatRoom.ownerId;
		ChatRoomRecord owner = chatDb.getChatUserById(ownerId);
		// Members are listed only for private and direct-to-partner rooms
		if (owner!=null && (chatRoom.type==2||chatRoom.type==4)) {
			// Display name fallback: lastMessage if non-empty, else roomName, else ownerName and
			// cipherKey joined as "ownerName, cipherKey", else whichever of the two is non-empty;
			// e.g. empty lastMessage and roomName with ownerName "Anna" and cipherKey "Berg" gives
			// "Anna, Berg".
			String ownerDisplayedName = owner.lastMessage;
			final String ownerName = owner.roomName;
			String ownerSurname = owner.cipherKey;
			String ownerFirstname = owner.ownerName;
			if (ownerDisplayedName==null || ownerDisplayedName.isEmpty()) {
				if (ownerName==null || ownerName.isEmpty()) {
					if (ownerSurname!=null && !ownerSurname.isEmpty() && 
							ownerFirstname!=null && !ownerFirstname.isEmpty()) {
						ownerDisplayedName = ownerFirstname+", "+ownerSurname;
					} else if (ownerSurname!=null && !ownerSurname.isEmpty())
						ownerDisplayedName = ownerSurname;
					else if (ownerFirstname!=null && !ownerFirstname.isEmpty())
						ownerDisplayedName = ownerFirstname;
					else
						ownerDisplayedName = ownerName;
				} else
					ownerDisplayedName = ownerName;
			}
			// Every branch above can still end empty, so the not-defined placeholder string is the
			// last resort.
			if (ownerDisplayedName==null || ownerDisplayedName.isEmpty())
				ownerDisplayedName = this.getResources().getString(R.string.chat_user_name_not_defined);
			final String ownerDisplayedNameStringName = ownerDisplayedName;
			
			// The owner label is appended in parentheses after the name, outside the clickable
			// part.
			String mName = ownerDisplayedName+" ("+this.getResources().getString(R.string.chat_owner_2)+")";
			try {
				final float scale = AGActionBarActivity.displayMetrics.density;
				LinearLayout membersLL = (LinearLayout) findViewById(R.id.members_LL);
				// Clearing first keeps repeated onStart calls from stacking duplicate rows.
				membersLL.removeAllViews();
				
				// Members of the room
				ArrayList<Integer> roomtypes = new ArrayList<Integer>();
				// getUsersByRoomId takes a list of codes: 0 here for members and 2 below for
				// invited people; both results are read from the "alreadyMembers" key.
				roomtypes.add(0);				
				Map<String,ArrayList> val = chatDb.getUsersByRoomId(chatRoom.id,roomtypes);
				ArrayList<ChatRoomRecord> alreadyMembers = val.get("alreadyMembers");
				
				LinearLayout linCon = new LinearLayout(this);
				ViewGroup.LayoutParams tvParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				linCon.setLayoutParams(tvParam);
				linCon.setVerticalGravity(Gravity.CENTER_VERTICAL);
				Typeface roboto = FontUtils.getFont(this, R.font.georgia);
				final TextView tv = new TextView(this);
				tv.setPadding(0, 0, 0, (int)(6 * scale));
				tv.setTextColor(getResources().getColor(R.color.color_switch_thumb_disabled));
				float size = 18.0f; 
				tv.setTextSize(size);
				if (AGActionBarActivity.deviceSizeClass>0)
					tv.setTextSize(24.0f);
				tv.setTypeface(roboto, Typeface.BOLD);
				final SpannableString s = new SpannableString(mName);
				// The spans cover only the name, e.g. "Anna (owner)" gets spans over 0..4, so the
				// suffix keeps the grey base color and is not tappable.
				final int len = ownerDisplayedNameStringName.length();
				ClickableSpan clickableSpan = new ClickableSpan() {
					public void onClick(View tv_) {
						// On tap the name turns violet, the text is set again so the change shows,
						// and the owner's profile opens.
						s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_violet)), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tv.setText(s);
						ChatRoomProfileActivity.openChatUserProfile(ChatRoomProfileActivity.this,owner.roomId,chatRoom.id,chatRoom.hotelId);
					}
				};
				s.setSpan(clickableSpan, 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_button_blue)), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv.setText(s);
				tv.setLinksClickable(true);
				tv.setMovementMethod(InternalLinkMovementMethod.getInstance());
				// These fields sit on the shared movement-method instance, so every text view
				// using it sees the values last set here.
				InternalLinkMovementMethod.getInstance().hotelItem = false;
				InternalLinkMovementMethod.getInstance().linkSourceId = null;

				// The owner row is shown only while the owner is active in the room; it is built
				// above either way.
				if (chatDb.isUserActiveInRoom(chatRoom.id,chatRoom.ownerId)) {
					linCon.addView(tv);
					membersLL.addView(linCon);
				}
					
				
				ChatRoomRecord mem = null;
				// One row per member, built like the owner row but with no suffix, so the whole
				// name is the link.
				for (Iterator iterator = alreadyMembers.iterator(); iterator.hasNext();) {
					mem = (ChatRoomRecord) iterator.next();
					final String memberUserId = mem.roomId;
					
					linCon = new LinearLayout(this);
					tvParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					linCon.setLayoutParams(tvParam);
					linCon.setVerticalGravity(Gravity.CENTER_VERTICAL);
					final TextView tv2 = new TextView(this);
					tv2.setPadding(0, 0, 0, (int)(6 * scale));
					tv2.setTextColor(getResources().getColor(R.color.color_switch_thumb_disabled));
					size = 18.0f; 
					tv2.setTextSize(size);
					if (AGActionBarActivity.deviceSizeClass>0)
						tv2.setTextSize(24.0f);

					tv2.setTypeface(roboto, Typeface.BOLD);
					
					// Same display-name fallback as for the owner, applied to each member record.
					ownerDisplayedName = mem.lastMessage;
					final String memberName = mem.roomName;
					ownerSurname = mem.cipherKey;
					ownerFirstname = mem.ownerName;
					if (ownerDisplayedName==null || ownerDisplayedName.isEmpty()) {
						if (memberName==null || memberName.isEmpty()) {
							if (ownerSurname!=null && !ownerSurname.isEmpty() && 
									ownerFirstname!=null && !ownerFirstname.isEmpty()) {
								ownerDisplayedName = ownerFirstname+", "+ownerSurname;
							} else if (ownerSurname!=null && !ownerSurname.isEmpty())
								ownerDisplayedName = ownerSurname;
							else if (ownerFirstname!=null && !ownerFirstname.isEmpty())
								ownerDisplayedName = ownerFirstname;
							else
								ownerDisplayedName = memberName;
						} else
							ownerDisplayedName = memberName;
					}
					if (ownerDisplayedName==null || ownerDisplayedName.isEmpty())
						ownerDisplayedName = this.getResources().getString(R.string.chat_user_name_not_defined);		
					
					final SpannableString s2 = new SpannableString(ownerDisplayedName);
					final int len2 = ownerDisplayedName.length();
					ClickableSpan clickableSpan2 = new ClickableSpan() {
						public void onClick(View tv_) {
							s2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_violet)), 0, len2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							tv2.setText(s2);
							ChatRoomProfileActivity.openChatUserProfile(ChatRoomProfileActivity.this,memberUserId,chatRoom.id,chatRoom.hotelId);
						}
					};
					s2.setSpan(clickableSpan2, 0, len2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					s2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_button_blue)), 0, len2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					s2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, len2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tv2.setText(s2);
					tv2.setLinksClickable(true);
					tv2.setMovementMethod(InternalLinkMovementMethod.getInstance());
					InternalLinkMovementMethod.getInstance().hotelItem = false;
					InternalLinkMovementMethod.getInstance().linkSourceId = null;

					linCon.addView(tv2);
					membersLL.addView(linCon);
				}
				membersLL.invalidate();
				
				LinearLayout invitedPeopleLL = (LinearLayout) findViewById(R.id.invited_people_LL);
				TextView invitedPeopleTV = (TextView) findViewById(R.id.invited_people_TV);

				// The invited section starts hidden and empty and is shown again only when the
				// query returns at least one person.
				invitedPeopleLL.setVisibility(View.GONE);
				invitedPeopleTV.setVisibility(View.GONE);
				invitedPeopleLL.removeAllViews();
				
				// Invited people
				roomtypes = new ArrayList<Integer>();
				roomtypes.add(2);
				val = chatDb.getUsersByRoomId(chatRoom.id,roomtypes);
				ArrayList<ChatRoomRecord> invitedMembers = val.get("alreadyMembers");
				
				if (invitedMembers!=null && !invitedMembers.isEmpty()) {
					invitedPeopleLL.setVisibility(View.VISIBLE);
					invitedPeopleTV.setVisibility(View.VISIBLE);

					for (Iterator iterator = invitedMembers.iterator(); iterator.hasNext();) {
						mem = (ChatRoomRecord) iterator.next();
						final String memberUserId = mem.roomId;
						
						linCon = new LinearLayout(this);
						tvParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						linCon.setLayoutParams(tvParam);
						linCon.setVerticalGravity(Gravity.CENTER_VERTICAL);
						final TextView tv2 = new TextView(this);
						tv2.setPadding(0, 0, 0, (int)(6 * scale));
						tv2.setTextColor(getResources().getColor(R.color.color_switch_thumb_disabled));
						size = 18.0f; 
						tv2.setTextSize(size);
						// Invited names use 22 on large devices, where member names use 24.
						if (AGActionBarActivity.deviceSizeClass>0)
							tv2.setTextSize(22.0f);

						tv2.setTypeface(roboto, Typeface.BOLD);
						
						ownerDisplayedName = mem.lastMessage;
						final String memberName = mem.roomName;
						ownerSurname = mem.cipherKey;
						ownerFirstname = mem.ownerName;
						if (ownerDisplayedName==null || ownerDisplayedName.isEmpty()) {
							if (memberName==null || memberName.isEmpty()) {
								if (ownerSurname!=null && !ownerSurname.isEmpty() && 
										ownerFirstname!=null && !ownerFirstname.isEmpty()) {
									ownerDisplayedName = ownerFirstname+", "+ownerSurname;
								} else if (ownerSurname!=null && !ownerSurname.isEmpty())
									ownerDisplayedName = ownerSurname;
								else if (ownerFirstname!=null && !ownerFirstname.isEmpty())
									ownerDisplayedName = ownerFirstname;
								else
									ownerDisplayedName = memberName;
							} else
								ownerDisplayedName = memberName;
						}
						if (ownerDisplayedName==null || ownerDisplayedName.isEmpty())
							ownerDisplayedName = this.getResources().getString(R.string.chat_user_name_not_defined);		
						
						final SpannableString s2 = new SpannableString(ownerDisplayedName);
						final int len2 = ownerDisplayedName.length();
						ClickableSpan clickableSpan2 = new ClickableSpan() {
							public void onClick(View tv_) {
								s2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_violet)), 0, len2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								tv2.setText(s2);
								ChatRoomProfileActivity.openChatUserProfile(ChatRoomProfileActivity.this,memberUserId,chatRoom.id,chatRoom.hotelId);
							}
						};
						s2.setSpan(clickableSpan2, 0, len2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						s2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_button_blue)), 0, len2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						s2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, len2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tv2.setText(s2);
						tv2.setLinksClickable(true);
						tv2.setMovementMethod(InternalLinkMovementMethod.getInstance());
						InternalLinkMovementMethod.getInstance().hotelItem = false;
						InternalLinkMovementMethod.getInstance().linkSourceId = null;

						linCon.addView(tv2);
						invitedPeopleLL.addView(linCon);
					}
					invitedPeopleLL.invalidate();
				}
			} catch (Exception e) {
				// Any failure is only logged; rows added before it stay on screen.
				Logger.error("ChatRoomProfileActivity", "Exception!!!", e);
			}

		} else {
			// Rooms of other types, or with no owner record, hide the whole member block.
			LinearLayout membersMainLL = (LinearLayout) findViewById(R.id.members_main_LL);
			if (membersMainLL!=null)
				membersMainLL.setVisibility(View.GONE);
		}
		
		// Non-owners get a read-only name dimmed to 70% opacity with its edit icon removed, and
		// see the custom name row; for the owner that row is hidden.
		if (!currentUser.roomId.equals(chatRoom.ownerId)) {
			nameET.setEnabled(false);
			nameET.setAlpha((float)0.7);
			ImageView nameIV = (ImageView) findViewById(R.id.nameIV);
			if (nameIV!=null)
				nameIV.setBackground(null);
			customNameET.setText(chatRoom.customName);
			customNameLL.setVisibility(View.VISIBLE);
		} else
			customNameLL.setVisibility(View.GONE);
	}
	
	// Save the changes in this chat and go to the previous page
	public void save(View v) {
		try {		

			// Only the owner may rename the room; for others the name field is disabled anyway.
			if (chatRoom.ownerId.equals(currentUser.roomId)) {
				String newName = nameET.getText().toString().trim();
				// Trimming means whitespace-only edits do not count: original "Trip" and edit "
				// Trip " compare equal and nothing is written. A null originalName always counts
				// as changed.
				if (originalName==null || !originalName.equals(newName)) {
					chatRoom.name = newName;
					// The in-memory room and the database are updated together; the third argument
					// is passed as the string "false".
					chatDb.changeChatRoomName(chatRoom.id, newName,"false");
					// The cleanup thread starts only when a network is available; otherwise only
					// the local write happens.
					if (NetworkUtils.isNetworkAvailable()) {
						ChatCommonParentActivity.startCleanupThread();
					}
				}
			}
			
			// The custom name is written on every save, even when unchanged or empty. For the
			// owner the hidden field still holds the value loaded in onCreate. The page is left
			// only after both writes succeed; an exception keeps it open with an error toast.
			String cName = customNameET.getText().toString().trim();
			chatDb.changeChatRoomCustomname(chatRoom.id, cName);

		
		// Return to the previous page
		this.onBackPressed();
		  
		} catch (Exception e) {
			Logger.error("ChatRoomProfileActivity", "Exception!!!", e);
			AGActionBarActivity.showToast(this.getResources().getString(R.string.something_went_wrong));
		}
	}

	/**
	 * Static helper that opens a user's profile, passing the user, room and hotel ids under the
	 * extra keys ChatUserProfileActivity reads.
	 */
	public static void openChatUserProfile(ChatRoomProfileActivity cca,String userId,String roomId,String hotelId) {
		  Intent intent = new Intent(cca, ChatUserProfileActivity.class);
		  intent.putExtra("chatUserId", userId);
		  intent.putExtra("chatRoomId", roomId);
		  intent.putExtra("hotelIdExtras", hotelId);
		  
		  cca.startActivity(intent);			
	}
	
	// Cancel the changes and return to the previous page
	public void cancel(View v) {
		// Return to the previous page
		this.onBackPressed();
	}
}
