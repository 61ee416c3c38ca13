/*
 * Runs the commands of one transaction against a single client database, in order. Each command is
 * turned into a Request for the shared request executor, and the reply is kept as a result
 * command. Parameters may be given directly or as REF- references that read values out of earlier
 * results. Because those references index the results vector, a command must run after the
 * commands it refers to. A command that throws adds nothing to results, which shifts the positions
 * of later entries.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.crl.Response;
import com.melrinia.crl.ItemElement;
import com.melrinia.crl.ServiceLocator;
import com.melrinia.crl.Command;
import com.melrinia.crl.Request;
import com.melrinia.crl.RequestSource;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.MessageElement;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class TransactionExecutor
    {
    /**
     * Session settings that supply $client_db, LOGIN and root to the requests built here.
     */
    private Properties      settings;

    private DatabaseConnection    clientDb;

    private RequestSource   source;

    /**
     * Holds one result command per completed command, in execution order; positional and id
     * references both search this vector.
     */
    private Vector          results = new Vector();

    public TransactionExecutor(RequestSource source, Properties settings)
        {
        clientDb = (DatabaseConnection) settings.get("$client_db");
        this.source = source;
        this.settings = settings;
        }

    public Vector getResults()
        {
        return results;
        }

    public void execute(Command command) throws SinkerException
        {
        Command resultCommand = null;
        String commandKey = command.getName();

        Handler.writeLog("[ExecuteTransaction]" + command);

        if ("SAVE_DOC".equals(commandKey))
            {
            resultCommand = saveDoc(command);
            }
        else if ("HANDLE_DOC_LINKS".equals(commandKey))
            {
            resultCommand = handleDocLinks(command);
            }
        else if ("SIGN_DOC".equals(commandKey))
            {
            resultCommand = signDoc(command);
            }
        else if ("DEL_DOC".equals(commandKey))
            {
            resultCommand = deleteDoc(command);
            }
		else if ("SAVE_DOC_RCPT".equals(commandKey))
            {
            resultCommand = saveDocReceipt(command);
            }
        else
            {
            // Unknown names raise an unchecked exception rather than SinkerException, and nothing
            // is added to results.
            throw new RuntimeException("Unsupported command: " + commandKey);
            }

        results.addElement(resultCommand);
        }

	private Command saveDoc(Command command) throws SinkerException
	    {
	    Command resultCommand = null;
	    Vector commandData = command.getData();
	    // The properties are cloned so that adding $client_db and LOGIN leaves the command's own
	    // properties unchanged.
	    Properties properties = (Properties) command.getProperties().clone();
	    properties.put("$client_db", clientDb);
	    if (settings.get("LOGIN") != null)
	    	{
	    	properties.put("LOGIN",settings.get("LOGIN"));
	    	}

	    String ct = properties.getProperty("CT");
	    // ID is read straight from the properties here, so a REF-ID reference is not resolved for
	    // SAVE_DOC.
	    String id = properties.getProperty("ID");
	    String clientComment = properties.getProperty("CLIENT_COMMENT");
	    String o = properties.getProperty("O");
	    // The request data is a vector holding one document. That document is itself a vector of
	    // the header content followed by the first item of the command data.
	    Vector rootVector = new Vector();
	    DefaultContent headerContent = new DefaultContent(ct);
	    headerContent.add("CT", ct);
	    if ((id != null) && (id.length() != 0))
				headerContent.add("ID", id);
			if ((clientComment != null) && (clientComment.length() != 0))
				headerContent.add("CLIENT_COMMENT", clientComment);
			if ((o != null) && (o.length() != 0))
				headerContent.add("O", o);
	    Vector document = new Vector();
	    DefaultContent dataContent = (DefaultContent) commandData.elementAt(0);
			document.addElement(headerContent);
	    document.addElement(dataContent);
			rootVector.addElement(document);
	    Request request = new Request(
	      source, command.getName(), properties, rootVector
	      );
	    resultCommand = performRequest(command, request);
	    return resultCommand;
	    }

	private Command saveDocReceipt(Command command)
	    {
	    Command resultCommand = null;
	    Vector commandData = command.getData();
	    Properties properties = (Properties) command.getProperties().clone();
	    properties.put("$client_db", clientDb);

	  	String contentType = resolveParam(command, "CT");
	  	String idd = resolveParam(command, "IDD");
			String recipients = resolveParam(command, "RECIPIENTS");

	 		properties.put("Content-Type", contentType);
	 		properties.put("IDD", idd);
			properties.put("RECIPIENTS", recipients);

	    Request request = new Request(
	      source, command.getName(), properties, commandData
	      );
	    // Unlike saveDoc, errors here do not stop the transaction. The exception object is stored
	    // as the result data instead.
	    resultCommand = createResultCommand(command);
			try
				{
				resultCommand.addData(
					ServiceLocator.getInstance().getRequestExecutor().doRequest(request).data
					);
				}
			catch (Exception e)
				{
				e.printStackTrace();
				resultCommand.addData(e);
				}
	    return resultCommand;
	    }

  	private Command handleDocLinks(Command command)
    	{
    	Command resultCommand = null;
    	Vector commandData = command.getData();
    	Properties properties = (Properties) command.getProperties().clone();
    	properties.put("$client_db", clientDb);

    	String listenerId = resolveParam(command, "LISTENER_ID");
    	String notifierId = resolveParam(command, "NOTIFIER_ID");
    	properties.put("LISTENER_ID", listenerId);
    	properties.put("NOTIFIER_ID", notifierId);
      Request request = new Request(
        source, command.getName(), properties, commandData
        );
    	// As in saveDocReceipt, a failed request leaves the exception as the result data instead
    	// of throwing.
    	resultCommand = createResultCommand(command);
  	 	try
  	 		{
  	 		resultCommand.addData(
  	 			ServiceLocator.getInstance().getRequestExecutor().doRequest(request).data
				);
  		 	}
 	 		catch (Exception e)
	    	{
	    	e.printStackTrace();
  			resultCommand.addData(e);
	    	}
			return resultCommand;
    	}

  	private Command signDoc(Command command) throws SinkerException
    	{
    	// Each listed name becomes a field of the content sent. ID is resolved, possibly from an
    	// earlier result, and the rest come from the command properties.
    	String[] propertyNames = {"TS", "ID", "CT", "SIGD", "KEY_ID"};
    	Properties properties = (Properties) command.getProperties().clone();
    	properties.put("$client_db", clientDb);
    	// Only SIGN_DOC requests receive root, copied from the session settings.
    	properties.put("root", settings.getProperty("root"));
    	return buildAndSend(command, properties, propertyNames, "SIGN_DOC");
    	}

  	private Command deleteDoc(Command command) throws SinkerException
    	{
    	String[] propertyNames = {"ID", "CT"};
    	Properties properties = (Properties) command.getProperties().clone();
    	properties.put("$client_db", clientDb);
    	return buildAndSend(command, properties, propertyNames, "DEL_DOC");
    	}

	private Command buildAndSend(Command command, Properties properties, String[] propertyNames, String action) throws SinkerException
	    {
	    DefaultContent content = new DefaultContent(properties.getProperty("CT"));
      for (int i = 0; i < propertyNames.length; i++)
        {
        String propertyName = propertyNames[i];
        String propertyValue = null;
        if ("ID".equals(propertyName))
          {
          propertyValue = resolveParam(command, "ID");
          }
        else
        	{
        	propertyValue = properties.getProperty(propertyName);
        	}
        content.set(propertyName, propertyValue);
        }
      Request request = new Request(source, action, properties, content);
      return performRequest(command, request);
	    }

	private Command performRequest(Command command, Request request) throws SinkerException
		{
		Command resultCommand = createResultCommand(command);
		try
			{
			Response response =
				ServiceLocator.getInstance().getRequestExecutor().doRequest(request);
			// A vector reply is read as header plus body. Header code 0 makes the body at index 1
			// the result, code 4 raises the header's msg, and any other code raises an exception
			// with no message. A reply that is not a vector is passed through unchanged.
			if (response.data instanceof Vector)
				{
				Vector document = (Vector) response.data;
				DefaultContent headerContent =
					(DefaultContent) document.elementAt(0);
				String code = headerContent.getValue("code");
				if (!"0".equals(code))
					{
					if ("4".equals(code))
						{
						throw new SinkerException
							(4, headerContent.getValue("msg"));
						}
					else
						{
						throw new RuntimeException();
						}
					}
				resultCommand.addData(document.elementAt(1));
				}
			else
				{
				resultCommand.addData(response.data);
				}
			}
		catch (Exception e)
			{
			// Every failure, including the code 4 raised above, is rewrapped as code 4 with the
			// original message, which is null for non-4 header codes.
			e.printStackTrace();
			throw new SinkerException(4, e.getMessage());
			}
		return resultCommand;
		}

	private Command createResultCommand(Command command)
	    {
	    String id = command.getId();
	    Command result = new Command(command.getName());
	    // A blank or missing id is not copied, so such a result can only be referenced by
	    // position.
	    if ((id != null) && (id.trim().length() > 0))
				result.setId(id);
			return result;
	    }

	private String resolveParam(Command command, String paramName)
	    {
	    String value = command.getParameter(paramName);
	    if (value == null)
        {
	      // A direct parameter wins. Otherwise REF-name is resolved: for example REF-ID set to
	      // ID@{-1} yields the ID parameter of the previous result.
	      value = command.getParameter("REF-" + paramName);
	      if (value != null) value = (String) resolveReference(value);
        }
	    return value;
	    }

    /**
     * Reference text has the form alias@target[position]. The target is a result id, {n} for a
     * result index, or empty for the last result. Position picks an element of that result's data,
     * and alias picks a field, STREAM, * for all properties, or a parameter.
     */
    private Object resolveReference(String referenceText)
	    {
	    try
		    {
	    	Object reference = null;
	    	String ref = referenceText;
	    	String aliasText = null;
	    	Object resultCommand = null;
	    	String position = null;
	    	int index = 0;

	    	int aliasDelimiterPosition = ref.indexOf("@");

	    	// The alias only counts when @ is not the first character, so text starting with @ is
	    	// all target.
	    	if (aliasDelimiterPosition > 0)
	    		{
		    	aliasText = ref.substring(0, aliasDelimiterPosition);
		    	ref = aliasDelimiterPosition < ref.length() - 1
		    		? ref.substring(aliasDelimiterPosition +1)
		    		: "";
	    		}
	    	int openBracketPosition = ref.indexOf("[");
	    	// The bracket must follow at least one character. For {0}[1], position becomes 1 and
	    	// the target becomes {0}.
	    	if (openBracketPosition > 0)
	    		{
	    		int closeBracketPosition = ref.indexOf("]");
	    		position = ref.substring(openBracketPosition +1,
	    			closeBracketPosition);
	    		ref = ref.substring(0, openBracketPosition);
	    		}
	    	int curletBracketPosition = ref.indexOf("{");
	    	if (curletBracketPosition > -1)
	    		{
	    		int lastCurletBracketPosition = ref.indexOf("}");
		    	ref = ref.substring(
		    		curletBracketPosition +1, lastCurletBracketPosition
		    		);

	    		index = 1;
	    		}
	    	else
	    		{
	    		// An empty target, as in ID@, becomes index -1 and so means the last result.
	    		if (ref.trim().length() == 0)
		    		{
		    		index = 1;
		    		ref = "-1";
		    		}
	    		}
	    	Command referencedCommand = null;
	    	if (index != 0) //if positional reference
	    		{
	    		int refInt = Integer.parseInt(ref);
	    		if (refInt < 0) //if backwards linking via minus index
	    			{
	    			referencedCommand =
	    				(Command) results.elementAt(results.size() + refInt);
	    			}
	    		else
	    			{
	    			referencedCommand =
	    				(Command) results.elementAt(refInt);
	    			}
	    		}
	    	else
	    		{
		    	// Without braces, the target is matched by id against each stored result, and the
		    	// first match wins. For example, -1 without braces is treated as an id, not a
		    	// position.
		    	for (int i = 0; i < results.size(); i++)
		      	{
		      	Command cmd = (Command) results.elementAt(i);
		      	if (referencedCommand == null)
		      		{
		      		if (cmd != null)
		      			{
		      			if (ref.equals(cmd.getId()))
		      				referencedCommand = cmd;
		      			}
		      		}
		      	else
		      		{
		      		break;
		      		}
		      	}
	      	}
	    	if (referencedCommand == null)
			  	{
			  	// An unmatched reference fails the whole command with an unchecked exception
			  	// carrying the reference text.
			  	throw new RuntimeException(referenceText);
			  	}
    		if (position != null)
      		{
      		int referencePosition = Integer.parseInt(position);
	    		Object object = referencedCommand.getData().elementAt(referencePosition);
      		if ((aliasText == null) || (aliasText.trim().length() == 0))
      			{
	      		resultCommand = object;
      			}
      		else
      			{
    				// Data elements that are neither MessageElement nor ItemElement leave the
    				// result null whenever an alias is given.
    				if (object instanceof MessageElement)
	    				{
	    				MessageElement messageElement = (MessageElement) object;
	    				resultCommand = messageElement.getFieldValue(aliasText);
	    				}
	    			else
	    				{
	    				if (object instanceof ItemElement)
		    				{
	    					ItemElement itemElement = (ItemElement) object;
		        		// For example, STREAM@{0}[1] returns the stream of element 1 in the first
		        		// result's data.
		        		if ("STREAM".equals(aliasText))
		        			{
		  	      		resultCommand = itemElement.getStream();
		        			}
		        		else
		        			{
		        			if ("*".equals(aliasText.trim()))
			        			{
			        			resultCommand = itemElement.getProperties();
			        			}
		        			else
			        			{
			        			resultCommand =
			                	itemElement.getParameter(aliasText);
			        			}
		        			}
		        		}
	    				}
      			}
      		}
      	else
      		{
      		if ((aliasText == null) || (aliasText.trim().length() == 0))
      			{
      			resultCommand = referencedCommand;
      			}
      		else
      			{
      			if ("*".equals(aliasText.trim()))
	        		{
	        		resultCommand = referencedCommand.getProperties();
	        		}
	        	else
	        		{
							resultCommand =
								referencedCommand.getParameter(aliasText);
	        		}
      			}
      		}
	    	return resultCommand;
		    }
		catch (IOException e)
			{
			// IOException is the only checked exception here, and it is rethrown unchecked with
			// its message.
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
			}
	    }
    }
