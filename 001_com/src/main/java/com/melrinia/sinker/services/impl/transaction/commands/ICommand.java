package com.melrinia.sinker.services.impl.transaction.commands;

import com.melrinia.sinker.services.impl.transaction.CommandRequest;
import com.melrinia.sinker.services.impl.transaction.CommandResponse;

import java.util.List;

/**
 * Команда
 */
public interface ICommand {

    /**
     * Выполнение команды
     * @param request Запрос выполнения команды
     * @param responses Список результатов выполнения предыдущих команд
     * @return Результат выполнения команды
     */
    CommandResponse execute(final CommandRequest request, final List<CommandResponse> responses) throws Exception;
}
