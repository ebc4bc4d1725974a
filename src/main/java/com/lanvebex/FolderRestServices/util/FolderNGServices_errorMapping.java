package com.lanvebex.FolderRestServices.util;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maps raw exception text from folder and document operations to localized messages from the
 * FolderNGServices resource bundle. Text that matches nothing is returned with known prefixes or
 * HTML table markup removed.
 */
public class FolderNGServices_errorMapping {

	private static final Logger _log = Logger.getLogger("com.lanvebex.FolderRestServices.util.FolderNGServices_errorMapping");

	private static String FolderNGServices = "FolderNGServices";
	
	// operation
	private static final String op_AddContent = "AddContent";
	private static final String op_RemoveContent = "RemoveContent";
	private static final String op_MoveContent = "MoveContent";
	private static final String op_NewFolder = "NewFolder";
	private static final String op_CopyFolder = "CopyFolder";
	private static final String op_MoveFolder = "MoveFolder";
	private static final String op_ReviseDocument = "ReviseDocument";

	/**
	 * Also used as a substring of the raw error text, so a message containing "DoNotExist" maps to
	 * AddContent.ObjectDoNoExists.
	 */
	private static final String op_DoNoExist = "DoNotExist";
	private static String op_NotSupportedForThisType = "NotSupportedForThisType";

	// Error for operation AddContent
	// Error_en_US mapping
	private static final String RELATIONSHIP_ALREADY_EXISTS = "A relationship of this type already exists between these objects and the type does not permit the creation of a new one";
	private static final String NO_FROM_CONNECT_ACCESS = "No fromconnect access to business object";
	private static final String NO_FROM_DISCONNECT_ACCESS = "No fromdisconnect access to object";
	private static final String NO_PRIVILEGE_FOR_OPERATION = "No privilege for operation";
	private static final String NO_REVISE_ACCESS = "No revise access to business object";
	private static String TYPE_CANNOT_BE_ADD = "'to' relationship does not allow type of business object";

	/**
	 * True only when ADL_ODT_IN is set and non-empty. In that case the "java.lang.Exception: "
	 * prefix is stripped before mapping.
	 */
	private static final boolean bIsInODT = System.getenv("ADL_ODT_IN") != null && System.getenv("ADL_ODT_IN").length() > 0;
	
	 

	
	/**
	 *  Returns the error Json Object corresponding to the error that has been raised
	 * @param context the service Context
	 * @param operation the name of the operation that has been called
	 * @param e the exception  that has been raised by the operation
	 * @return the Json Object builder
	 */
	public static JsonObjectBuilder getJSONObject(Context context, String operation, Exception e) {
		return getJSONObject(context, getErrorMessage(context, operation, e));
	}
	
	/**
	 *  Returns a Json Object  with status failed and the corresponding error message 
	 * @param context the service Context
	 * @param errorMessage the error Message
	 * @return the Json Object
	 */
	public static JsonObjectBuilder getJSONObject(Context context, String errorMessage) {		
		// The builder is always returned. If errorMessage is null the add throws and is ignored,
		// so the result has a status but no error key.
		JsonObjectBuilder jo = Json.createObjectBuilder();
		try {
			jo.add("status", "failure");
			jo.add("error", errorMessage);
		} catch (Exception ignore) {			
		}		
		return jo;
	}

	/**
	 * Returns a Json Object  with status failed and the corresponding error message translated
	 * @param context the service Context
	 * @param errorMessage the error Message
	 * @return the Json Object
	 */
public static JsonObjectBuilder getJsonError(Context context, String errorMessage) {		
		
		return getJSONObject(context, translate(context, errorMessage));
	}

	
	/**
	 *  returns a translation of the errorMessage in the context locale
	 * @param context the service Context
	 * @param errorMessage the error Message
	 * @return the translation
	 */
	public static String translate(Context context, String errorMessage) {		
		// Falls back to English when there is no context, but the lookup still receives the null
		// context.
		return translate(context, errorMessage, context != null ?  context.getLocale() : Locale.ENGLISH);
	}
	
	/**
	 *  returns a translation of the errorMessage in the locale given in parameter
	 * @param context the service Context
	 * @param errorMessage the error Message
	 * @param locale the locale 
	 * @return the translation
	 */
	public static String translate(Context context, String errorMessage, Locale locale) {		
		return EnoviaResourceBundle.getProperty(context, FolderNGServices, locale, errorMessage);	
	}

	
	/**
	 *  Returns the errorMessage corresponding to a java.lang.Exception
	 * @param context the service Context
	 * @param operation the name of the operation that has been called
	 * @param e the exception that has been raised by the operation
	 * 
	 * @return the errorMessage
	 */
	public static String getErrorMessage(Context context, String operation, Exception e) {
		String sErrorMessage = null;
		// toString carries the class-name prefix, e.g. "java.lang.Exception: No revise access to
		// business object". The checks below use contains, so the prefix does not stop a match.
		String errorMessage = e.toString();
		if (bIsInODT) {
			errorMessage = errorMessage.replace("java.lang.Exception: ", "");
		}

		// The first matching branch wins. An unlisted operation gets the raw text unchanged,
		// prefix included.
		if (operation.equals(op_AddContent) || (operation.equals(op_MoveContent) && !errorMessage.contains(NO_FROM_DISCONNECT_ACCESS)) || operation.equals(op_DoNoExist)) {
			sErrorMessage = getErrorMessage_AddContent(context, errorMessage);
		} else if (operation.equals(op_RemoveContent) || operation.equals(op_MoveContent)) {
			sErrorMessage = getErrorMessage_RemoveContent(context, errorMessage);
		} else if (operation.equals(op_NewFolder) || operation.equals(op_CopyFolder) || operation.equals(op_MoveFolder)) {
			sErrorMessage = getErrorMessage_NewFolder(context, errorMessage, e);
		} else if(operation.equals(op_ReviseDocument)) {
			sErrorMessage = getErrorMessage_ReviseDocument(context, errorMessage);
		} else {
			sErrorMessage = errorMessage;
		}
		return sErrorMessage;
	}

	/**
	 *  Returns the errorMessage corresponding to an errorMessage 
	 * @param context the service Context
	 * @param errorMessage the raw error message
	 * 
	 * @return the errorMessage
	 */
	public static String getErrorMessageOperation(Context context,String errorMessage ) {
		// Always applies the AddContent mapping, whatever operation raised the error.
		return getErrorMessage_AddContent(context, errorMessage);
	}
	
	/**
	 *  Returns the last MQL notice or error text of the context, or null when there is none
	 * @param context the service Context
	 * @return the notice
	 */
	public static String parseMQLNotice(Context context) {
		String notice = context.getLastNotice();
		return notice == null || notice.isEmpty() ? null : notice;
	}

	// Errors mapping method
	private static String getErrorMessage_AddContent(Context context, String errorMessage) {
		String sErrorMessage = null;

		if (errorMessage.contains(RELATIONSHIP_ALREADY_EXISTS)) {
			sErrorMessage = EnoviaResourceBundle.getProperty(context, FolderNGServices, context.getLocale(), "AddContent.ObjectAlreadyConnected");
		} else if (errorMessage.contains(NO_FROM_CONNECT_ACCESS)) {
			sErrorMessage = EnoviaResourceBundle.getProperty(context, FolderNGServices, context.getLocale(), "AddContent.NoAccessPrivilegeOnParentFolder");
		} else if (errorMessage.contains(NO_PRIVILEGE_FOR_OPERATION)) {
			sErrorMessage = EnoviaResourceBundle.getProperty(context, FolderNGServices, context.getLocale(), "AddContent.NoAccessPrivilegeOnObjectToAdd");
		} else if(errorMessage.contains(op_DoNoExist)) {
			sErrorMessage = EnoviaResourceBundle.getProperty(context, FolderNGServices, context.getLocale(), "AddContent.ObjectDoNoExists");
		}  else if(errorMessage.contains(TYPE_CANNOT_BE_ADD)) {
			sErrorMessage = EnoviaResourceBundle.getProperty(context, FolderNGServices, context.getLocale(), "AddContent.TypeCannotBeAdd");
		}  else if(errorMessage.contains(op_NotSupportedForThisType)) {
			sErrorMessage = EnoviaResourceBundle.getProperty(context, FolderNGServices, context.getLocale(), "General.ObjectNotFolder");
		} else {
			// filtrage des mesgages techniques
			if( errorMessage.startsWith("<table")){
				sErrorMessage = parseDSCErrorMessageTable(errorMessage);
			}else{
				// Removes every occurrence of both prefixes, not only a leading one.
				sErrorMessage	 = errorMessage.replaceAll("System Error: #5000001: ", "").replaceAll("java.lang.Exception: ", "");
				if( sErrorMessage.startsWith("<table")) {
					sErrorMessage = parseDSCErrorMessageTable(sErrorMessage);
				}
			}
		}

		return sErrorMessage;
	}

	private static String getErrorMessage_RemoveContent(Context context, String errorMessage) {
		String sErrorMessage = null;
		if (errorMessage.contains(NO_FROM_DISCONNECT_ACCESS)) {
			sErrorMessage = EnoviaResourceBundle.getProperty(context, FolderNGServices, context.getLocale(), "RemoveContent.NoAccessPrivilegeOnParentFolder");
		} else {
			sErrorMessage = errorMessage;
		}
		
		return sErrorMessage;
	}
	
	private static String getErrorMessage_NewFolder(Context context, String errorMessage, Exception e) {
		String sErrorMessage = null;
		if (errorMessage.contains(NO_FROM_CONNECT_ACCESS)) {
			sErrorMessage = EnoviaResourceBundle.getProperty(context, FolderNGServices, context.getLocale(), "NewFolder.NoAccessPrivilegeOnParentFolder");
		} else if(e instanceof MatrixException && e.getMessage() !=null && e.getMessage().contains("1500028")) {
			sErrorMessage = EnoviaResourceBundle.getProperty(context, FolderNGServices, context.getLocale(), "NewFolder.notEnoughRights");
		} else {
			// Unlike replaceAll in the AddContent mapping, replace treats the prefixes as literal
			// text. Every occurrence is still removed.
			sErrorMessage = errorMessage.replace("System Error: #5000001: ", "").replace("java.lang.Exception: ", "");
			
		}
		return sErrorMessage;
	}

	private static String getErrorMessage_ReviseDocument(Context context, String errorMessage) {
		String sErrorMessage = null;
		if (errorMessage.contains(NO_REVISE_ACCESS)) {
			sErrorMessage = EnoviaResourceBundle.getProperty(context, FolderNGServices, context.getLocale(), "NewMajorRevision.NoReviseAccessOnDocument");
		} else {
			sErrorMessage = errorMessage;
		}
		return sErrorMessage;
	}

	// Concatenates the last cell of each row (header row excluded) of an HTML error table
	private static String parseDSCErrorMessageTable(String errorMessage){
		StringBuffer _errorBuffer = new StringBuffer();
		Document msgTable;
		DocumentBuilder documentBuilder;
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// no DTDs or external entities in parsed error messages
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			documentBuilderFactory.setXIncludeAware(false);
			documentBuilderFactory.setExpandEntityReferences(false);
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			msgTable = documentBuilder.parse(new ByteArrayInputStream(errorMessage.getBytes()));
			NodeList nodeTR = msgTable.getElementsByTagName("tr");
            for(int index = 0;index < nodeTR.getLength();index++){
                if(index>0){
                	
                	Node trnode = nodeTR.item(index);
                	if(trnode.getNodeType() == Node.ELEMENT_NODE){
                		Element trElement=(Element)trnode;
                		NodeList tdnodes=trElement.getElementsByTagName("td");
                		if(tdnodes.getLength()>0){
                			// Only the last td of each row is read. getElementsByTagName searches
                			// all descendants, so a td from a nested table can be the one picked.
                			Node msgTagnode = tdnodes.item(tdnodes.getLength()-1);
                			if(msgTagnode.getNodeType() == Node.ELEMENT_NODE){
                            	// Cell texts are joined with no separator, e.g. rows "A" and "B"
                            	// give "AB".
                            	_errorBuffer.append(msgTagnode.getTextContent());
                            }
                		}
                	}
                }
            }
            
            
		} catch (Exception e) {
			// Parse failures are logged and swallowed, so the caller still gets a message.
			_log.log(Level.SEVERE, "Error during parseDSCErrorMessageTable", e);
		}
		// If parsing fails or no data cell is found, the input is returned unchanged, markup
		// included.
		return	 _errorBuffer.length()>0 ? _errorBuffer.toString():errorMessage;
	}
	
}
