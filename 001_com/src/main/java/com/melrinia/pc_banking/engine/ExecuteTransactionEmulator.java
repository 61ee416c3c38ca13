package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import com.melrinia.util.transaction.Command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Handles a request whose data is an ordered list of command maps, runs them through one
 * CommandProcessor and returns the processor's results as maps of the same
 * name/properties/contents shape.
 */
public class ExecuteTransactionEmulator implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Response invoke(Request request) throws SinkerException {
        CommandProcessor commandProcessor = new CommandProcessor(request.cons);

        @SuppressWarnings("unchecked")
        ArrayList<Map<String, Object>> commandsArray = (ArrayList<Map<String, Object>>) request.data;
        // Commands run in list order on a single processor, so later commands see the effects of
        // earlier ones.
        for (Map<String, Object> commandDataMap : commandsArray) {
            Command command = convertMapToCommand(commandDataMap);
            commandProcessor.processCommand(command);
        }

        ListResponse<Map<String, Object>> response = new ListResponse<>();
        response.setResponseType(ResponseType.command);
        response.setContent(convertCommandsToMap(commandProcessor.getResults()));
        return new Response(request.uid, response, "list");
    }

    /**
     * Expects keys "name", "properties" and "contents"; a missing "properties" or "contents" fails
     * here with a NullPointerException.
     */
    private Command convertMapToCommand(Map<String, Object> map) {
        Command command = new Command((String) map.get("name"));

        // Преобразование свойств
        Map<String, String> propsMap = (Map<String, String>) map.get("properties");
        Properties properties = new Properties();
        // Properties rejects null values, so every entry in the properties map must be non-null.
        for (Object key : propsMap.keySet()) {
            properties.setProperty((String) key, propsMap.get(key));
        }
        command.setProperties(properties);

        // Преобразование содержимого
        command.setContents(new Vector<>((ArrayList<String>) map.get("contents")));

        return command;
    }

    private List<Map<String, Object>> convertCommandsToMap(List<Command> commands) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Command command : commands) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", command.getName());
            map.put("properties", command.getProperties());
            map.put("contents", command.getContents());
            result.add(map);
        }
        return result;
    }

}
