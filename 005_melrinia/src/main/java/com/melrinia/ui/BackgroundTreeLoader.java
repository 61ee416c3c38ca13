package com.melrinia.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.Stack;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Фоновая подзагрузка поддеревьев каталогов. Используется DirectoryChooser для
 * индикации факта наличия подкаталогов у запрашиваемого пользователем узла
 * дерева. После открытия/раскрытия нового узла все подчиненные ему подкаталоги
 * открываются в фоновом режиме для выяснения факта наличия подподкаталогов.
 */
final class BackgroundTreeLoader extends Thread {
  
  /**
   * Пары дерево-текущий_узел, подлежащие фоновой подзагрузке
   */
  private volatile Stack pending = new Stack();

  /**
   * Мьютекс для простоя в ожидании
   */
  private Object lock = new Object();

  /**
   * Флаг активности. Становится false, если после ожидания в очереди pending
   * не появилось новых заданий.
   */
  private volatile boolean running = true;

  /**
   * Конструктор устанавливает имя потока и делает его демоном.
   */
  public BackgroundTreeLoader() {
    super("DirectoryChooser-BackgroundLoader");
    setDaemon(true);
  }

  /**
   * Добавлет в убывающую очередь загрузки поддерева под текущим узлом.
   * @param currentNode текущий открытый/раскрытый узел
   * @param tree дерево
   */
  public void enqueue(DirectoryNode currentNode, JTree tree) {

    // проверка активности потока
    if (!isAlive())
      throw new IllegalArgumentException("Queue is no longer alive");
    synchronized (lock) {
      // The flag is read under lock, so an entry is never added after run has chosen to stop; such
      // tasks are silently dropped.
      if (!running)
        // поток уже исчерпан и завершился
        return;

      // добавляем информацию о задании в стек заданий
      PendingEntry entry = new PendingEntry(currentNode, tree);
      pending.addElement(entry);

      // будим загрузчик
      lock.notifyAll();

    }
  }

  public void run() {
    while (running) {

      // цикл проверки очереди подзагрузки
      while (pending.size() > 0) {
        // выберем задание из стека заданий
        PendingEntry entry = (PendingEntry) pending.pop();
        DirectoryNode dir = entry.node;
        JTree tree = entry.tree;
        // подзагрузим поддерево
        dir.getChildCount();
        TreeLoadTask task = new TreeLoadTask(this, tree, dir);
        // Замечание: доступ к операциям загрузки DirectoryNode должен быть
        // синхронизирован с доступом к этим же операциям из потока обработки UI.
        try {
          // invokeAndWait makes this loop wait until the tree update has been applied before
          // taking the next entry.
          SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
      }

      // очередь подзагрузки пуста - ждем новых заданий
      try {
        synchronized (lock) {
          // If nothing arrives within five seconds the thread ends, and a new loader has to be
          // created for later work.
          lock.wait(5000);
        }
        // за время ожидания заданий не появилось - завершаем
        if (pending.size() == 0)
          running = false;
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

    }
  }

}
