/*
 * Builds the JSON payloads sent to the notification service for bookmark events. A caller supplies
 * a context, a notification id and an app id; getJSONObject then routes folder and content events
 * to getJsonForConnection, while getJsonForAddOwnership handles grant-access events by resolving
 * role members with an MQL query. Both methods open the parent object, read its physical id and
 * Title (falling back to its name), drop the current user from the recipients, and return null
 * when nobody else is left. Message keys are composed from the prefix, the event name and a
 * suffix. The parent object is closed in a finally block.
 */
package com.lanvebex.FolderRestServices.util;

import com.lanvebex.basicServicesClasses.ContextHelper;
import com.lanvebex.basicServicesClasses.MQLServices;
import com.matrixone.apps.domain.util.PersonUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

 public class BookmarkNotifications  {
	 
	 /**
	  * Keys are composed as prefix + event + suffix, so ConnectFolder gives
	  * "enoBoookmarkNotif.FolderCreated.message" and
	  * "enoBoookmarkNotif.FolderCreated.mail.subject".
	  */
	 private static String notificationMessagePrefix="enoBoookmarkNotif.";
	 private static String notificationMessageSuffix=".message";
	 private static String notificationMailSubjectSuffix=".mail.subject";
	 private String notificationService=null;
	 /**
	  * The constructor overwrites this default with the caller's value, which is what gets sent as
	  * service.appID. The deep-link URI names its app separately.
	  */
	 private String appID="ENOFOL3_AP";
	 private Context context=null;
	 
	 /**
	  * Each constant's text is the middle part of the message keys. GrantAccess payloads are built
	  * only by getJsonForAddOwnership.
	  */
	 public enum BookmarkNotificationEvent {

		 ConnectFolder("FolderCreated"), 
		 DisconnectFolder("FolderDeleted"), 
		 ConnectContent("ContentAdded"), 
		 DisconnectContent("ContentRemoved"),
		 GrantAccess("GrantAccess");
		 
		 
		 private String eventName;
		 
		 private BookmarkNotificationEvent(String event) {
			 eventName=event;
		 }
		 
		 public String getEvent()  {
			 return eventName;
		 }
	 }

	 public BookmarkNotifications(Context context, String notificationService, String  appId) {
		 this.context=context;
		 this.notificationService=notificationService;
		 this.appID=appId;
	 }
	 
	 /**
	  * Returns null for GrantAccess; the other four events go to getJsonForConnection with the
	  * same params array.
	  */
	 public JsonObject getJSONObject(BookmarkNotificationEvent event, String[] params) throws Exception {
		 JsonObject builderExtractNotification=null;
		 if (event != BookmarkNotificationEvent.GrantAccess) {
			 builderExtractNotification = getJsonForConnection(event, params);
		 }
		return builderExtractNotification;
	 }
	 /**
	  * 
	  * @param event which kind of event is managed, ConnectFolder(text) :: text = FolderCreated, DisconnectFolder(text) :: text=FolderDeleted.
	  * @param params event info: second item is the object display name (or object count), third item is the parent id,
	  * fourth item is a comma separated list of recipients, fifth item (optional) is the group id, sixth item (optional) is the content id
	  * @return notification json object, null when there is no recipient other than the current user
	  * @throws Exception
	  */
private JsonObject getJsonForConnection(BookmarkNotificationEvent event, String[] params) throws Exception {
	JsonObject builderExtractNotification=null;
	BusinessObject parentBus = null;
	try {
		// params must hold at least four entries. A shorter array fails here, before any object is
		// opened.
		String parentId = params[2];
		String users = params[3];

		// The parent is opened before the recipient check, so it is opened, and later closed, even
		// when no notification is built.
		parentBus = BusinessObject.open(this.context, parentId);
		
		String eventName = event.getEvent();	

		List<String> usersRecipients = new StringList();

		    // A null or empty recipient string skips all the building below, and the method
		    // returns null.
		    if (users != null && !users.isEmpty()) {
		        // For example, "alice, bob" yields the recipients alice and bob after trimming.
		        String[] userNames = users.split(","); 

		        for (String user : userNames) {
		        	usersRecipients.add(user.trim()); 
		        }
		
			StringList selectPIdList = new StringList("physicalid");
			selectPIdList.add("attribute[Title]");
			BusinessObjectWithSelect busWithSelect= parentBus.select(this.context, selectPIdList);

			String title = busWithSelect.getSelectData("attribute[Title]");
			// fall back to the object name when there is no title
			if(null==title || title.isEmpty())
			{
				title = parentBus.getName();
			}
			
			JsonArrayBuilder builderUsers = Json.createArrayBuilder();
			Boolean usersExist = false;

			// In an ODT context the placeholder "none" stands in for the current user, so the
			// context user is not filtered out of the recipients.
			String currentUser =   ContextHelper.isODTContext() ?  "none"  : context.getUser();

			// Example: with recipients alice and bob and context user bob, users_target is
			// ["alice"]. With bob alone, usersExist stays false and null is returned. Duplicate
			// names are kept.
			for (int i = 0; i < usersRecipients.size(); i++) {

				if( usersRecipients.get(i).equals(currentUser)) {
					continue;
				}
				usersExist = true;
				builderUsers.add(usersRecipients.get(i));

			}
			if(usersExist) {
				String objectPid = busWithSelect.getSelectData("physicalid");
				String objectSendTo="";
				// contentId stays "" unless a sixth, non-empty param is given, in which case it is
				// resolved to that object's physical id. Since more than five params implies more
				// than four, the count branch below always gets an empty contentId.
				if ((params.length > 5) && (params[5] != null) && !(params[5].isEmpty())) {
					BusinessObject objBusSendTo = new BusinessObject(params[5]);
					objectSendTo = objBusSendTo.getPhysicalId(this.context);
				}				

				// The deep-link fragment carries the tenant, the parent's physical id and the
				// content id. It is URL-encoded before being appended to the URI.
				String fragment = "{\"data\":{\"items\":[{\"envId\":\""+this.context.getTenant()+"\",\"objectId\":\""+objectPid+"\",\"contentId\":\""+objectSendTo+"\"}]}}";
				String fragmentEncoded = URLEncoder.encode(fragment, StandardCharsets.UTF_8.toString());

				String metaMsg = notificationMessagePrefix+eventName+notificationMailSubjectSuffix;

				String tenant = this.context.getTenant();
				// platformID falls back to "OnPremise" when the tenant is null or blank.
				if(tenant==null || tenant.trim().isEmpty()){
					tenant = "OnPremise";
				}

				// Five or more params produce a per-object message with OBJECT_DISPLAY_NAME and a
				// groupID. Fewer produce a count message instead.
				if(params.length > 4){
					String objectDisplayName = params[1];
					String groupId = params[4];

					String msg = notificationMessagePrefix+eventName+notificationMessageSuffix;

					// The payload has a single NOTIF_UI item holding the targets, groupID, mail
					// subject, platformID, a message with a 3DDashboard link, the NLS key and
					// data, a login icon for the context user, and the service ids.
					builderExtractNotification = Json.createObjectBuilder() 
							.add("items",
									Json.createArrayBuilder() 
									.add(Json.createObjectBuilder() 
											.add("type", "NOTIF_UI") 
											.add("users_target",builderUsers.build()) 
											.add("groupID",groupId) 
											.add("mail_subject", Json.createObjectBuilder() 
													.add("nls", Json.createObjectBuilder() 
															.add("msg",metaMsg)
															.add("data", Json.createObjectBuilder()
																	.add("FROM_USER_NAME",PersonUtil.getFullName(this.context)))))

											.add("platformID", tenant) 
											.add("message", Json.createObjectBuilder() 
													.add("actions", Json.createArrayBuilder() 
															.add(Json.createObjectBuilder() 
																	.add("type","link")
																	.add("options",Json.createObjectBuilder()
																			.add("event",Json.createObjectBuilder()
																					.add("type","url")
																					.add("options",Json.createObjectBuilder()
																							.add("uri","#app:ENOFOL3_AP/content:X3DContentId=" + fragmentEncoded)
																							.add("service","3DDashboard") 
																							.add("type", "GET")
																							)))))

													.add("nls", Json.createObjectBuilder() 
															.add("msg",msg)
															.add("data", Json.createObjectBuilder()
																	.add("FROM_USER_NAME",PersonUtil.getFullName(this.context))
																	.add("OBJECT_DISPLAY_NAME",objectDisplayName) 
																	.add("BOOKMARK_DISPLAY_NAME",title)).build()) 

													.add("icon", Json.createObjectBuilder()
															.add("type","login")
															.add("data",this.context.getUser())
															.build())
													.build())
											.add("service", Json.createObjectBuilder().add("appID", appID).add("notificationID",notificationService).build()).build()))
							.build();
				} else {

					// In this branch params[1] is read as an object count rather than a name.
					String objectCount = params[1];

					// Inserts "Count" before the suffix, so ContentAdded gives
					// "enoBoookmarkNotif.ContentAddedCount.message", filled with NUMBER_OBJECT.
					String msg = notificationMessagePrefix+eventName+"Count"+notificationMessageSuffix;	

					// Same structure as the per-object payload, but without groupID.
					builderExtractNotification = Json.createObjectBuilder() 
							.add("items",
									Json.createArrayBuilder() 
									.add(Json.createObjectBuilder() 
											.add("type", "NOTIF_UI") 
											.add("users_target",builderUsers.build()) 
											.add("mail_subject", Json.createObjectBuilder() 
													.add("nls", Json.createObjectBuilder() 
															.add("msg",metaMsg)
															.add("data", Json.createObjectBuilder()
																	.add("FROM_USER_NAME",PersonUtil.getFullName(this.context)))))
											.add("platformID", tenant) 
											.add("message", Json.createObjectBuilder() 
													.add("actions", Json.createArrayBuilder() 
															.add(Json.createObjectBuilder() 
																	.add("type","link")
																	.add("options",Json.createObjectBuilder()
																			.add("event",Json.createObjectBuilder()
																					.add("type","url")
																					.add("options",Json.createObjectBuilder()
																							.add("uri","#app:ENOFOL3_AP/content:X3DContentId=" + fragmentEncoded)
																							.add("service","3DDashboard") 
																							.add("type", "GET")
																							)))))
													.add("nls", Json.createObjectBuilder() 
															.add("msg",msg)
															.add("data", Json.createObjectBuilder()
																	.add("FROM_USER_NAME",PersonUtil.getFullName(this.context))
																	.add("NUMBER_OBJECT",objectCount) 
																	.add("BOOKMARK_DISPLAY_NAME",title)).build()) 

													.add("icon", Json.createObjectBuilder()
															.add("type","login")
															.add("data",this.context.getUser())
															.build())
													.build())
											.add("service", Json.createObjectBuilder().add("appID", appID).add("notificationID",notificationService).build()).build()))
							.build();	    		
				}

			}
		    }
		return builderExtractNotification;

	} catch ( Exception e) {
		throw e;
	} finally {
		// Closes the parent whether the build succeeded or threw.
		if (parentBus != null) parentBus.close(this.context);
	}
}

	/**
	 * Sends a grant-access notification to the members of the given roles, filtered by scope. The
	 * role list is bound to $5 and the three select fields plus the "," dump separator to $1-$4,
	 * so each output line reads as role, group flag, then persons.
	 */
	protected JsonObject getJsonForAddOwnership(String parentId, List<String> users, String scope) throws Exception {
		JsonObject builderExtractNotification=null;
		BusinessObject parentBus = null;
		try {

			List<String> Args = new ArrayList<String>();
			Args.add("name");
			Args.add("isaprojectgroup");
			Args.add("person");
			Args.add(",");
			StringBuilder finalCommmand = new StringBuilder("list role $5 select $1 $2 $3 dump $4 ");
			StringBuilder usersBuilder = new StringBuilder();

			// Joins the role names with commas, so ["r1","r2"] becomes "r1,r2".
			for (int i=0; i< users.size(); i++) {
				if(i != 0) usersBuilder.append(",");
				usersBuilder.append(users.get(i));
			}
			Args.add(usersBuilder.toString());

			String resultCommand = MQLServices.execCreateCommandSoft(this.context, finalCommmand.toString(), Args);
			System.out.println("has users : "+ (null!= resultCommand && !resultCommand.isEmpty()));

			// An empty or null query result returns null without opening the parent.
			if(null!= resultCommand && !resultCommand.isEmpty()) {

				parentBus = BusinessObject.open(this.context, parentId);

				StringList selectPIdList = new StringList("physicalid");
				selectPIdList.add("attribute[Title]");
				BusinessObjectWithSelect busWithSelect= parentBus.select(this.context, selectPIdList);

				String title = busWithSelect.getSelectData("attribute[Title]");
				if(null== title || title.isEmpty())
					title = parentBus.getName();

				JsonArrayBuilder builderUsers = Json.createArrayBuilder();
				Boolean usersExist=false;

				String event = BookmarkNotificationEvent.GrantAccess.getEvent();

				String lines[] = resultCommand.split("\n");

				for (int i = 0; i < lines.length; i++) {
					String[] celluleArray = lines[i].split(",");

					// Lines with fewer than two cells carry no flag and are ignored.
					if (celluleArray.length > 1 ) {
						String role = celluleArray[0];
						String group = celluleArray[1];
						boolean isGroup = group.equals("TRUE");
						// A line that is not flagged TRUE but has more than three cells is treated
						// as a project group.
						boolean isProjectGroup = !isGroup && celluleArray.length>3;

						// "all" accepts every line. Otherwise, flagged groups need scope "group"
						// and project groups need "project", while a plain line such as
						// "Reviewers,FALSE,alice" passes any scope.
						if ("all".equals(scope) || ((!isGroup || "group".equals(scope)) && (!isProjectGroup || "project".equals(scope)))) {
							// In an ODT context the context user is swapped for "none" only when
							// the role list contains "withoutUserTest".
							String currentUser =   ContextHelper.isODTContext() && users.contains("withoutUserTest") ?  "none" : context.getUser();

							// Members start at the third cell. Each one is added unless it matches
							// the current user, and a member shared by several roles is added once
							// per role.
							for (int j = 2; j < celluleArray.length; j++) {
								if( celluleArray[j].equals(currentUser)) {
									continue;
								}
								usersExist = true;
								builderUsers.add(celluleArray[j]);
							}
						} else {
							System.out.println("role not supported for grant Notification "+role);
						}
					}
				} 

				if(usersExist) {

					// Resolves to "enoBoookmarkNotif.GrantAccess.message".
					String msg = notificationMessagePrefix+event+notificationMessageSuffix;

					// Unlike the connection fragment, this one has no contentId.
					String fragment = "{\"data\":{\"items\":[{\"envId\":\""+this.context.getTenant()+"\",\"objectId\":\""+busWithSelect.getSelectData("physicalid")+"\"}]}}";
					String fragmentEncoded = URLEncoder.encode(fragment, StandardCharsets.UTF_8.toString());

					// No mail subject, platformID or groupID is sent here, and OBJECT_DISPLAY_NAME
					// carries the parent's title.
					builderExtractNotification = Json.createObjectBuilder() 
							.add("items",
									Json.createArrayBuilder() 
									.add(Json.createObjectBuilder() 
											.add("type", "NOTIF_UI") 
											.add("users_target",builderUsers) 
											.add("message", Json.createObjectBuilder() 
													.add("actions", Json.createArrayBuilder() 
															.add(Json.createObjectBuilder() 
																	.add("type","link")
																	.add("options",Json.createObjectBuilder()
																			.add("event",Json.createObjectBuilder()
																					.add("type","url")
																					.add("options",Json.createObjectBuilder()
																							.add("uri","#app:ENOFOL3_AP/content:X3DContentId=" + fragmentEncoded)
																							.add("service","3DDashboard") 
																							.add("type", "GET")
																							)))))
													.add("nls", Json.createObjectBuilder() 
															.add("msg",msg)
															.add("data", Json.createObjectBuilder()
																	.add("FROM_USER_NAME",PersonUtil.getFullName(this.context))
																	.add("OBJECT_DISPLAY_NAME",title))) 

													.add("icon", Json.createObjectBuilder()
															.add("type","login")
															.add("data",this.context.getUser())
															.build())
													.build())
											.add("service", Json.createObjectBuilder().add("appID", appID).add("notificationID",notificationService))))
							.build();
				}

			}
			return  builderExtractNotification;
		} catch ( Exception e) {
			throw e;
		} finally {
			// The parent is opened only when the query returned members, hence the null check
			// before closing it.
			if (parentBus != null) parentBus.close(this.context);
		}
	}
	}
