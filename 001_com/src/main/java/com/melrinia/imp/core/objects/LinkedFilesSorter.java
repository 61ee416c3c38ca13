package com.melrinia.imp.core.objects;

import com.melrinia.imp.core.utils.ImportUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Вспомогательный класс для сортировки файлов.<br><br>
 * Реализует стандартный интерфейс {@link Comparator} для переопределения порядка файлов в {@link ImportFlow#getOriginalNames()}, который изначально определяет пользователь.
 * <br><br>
 * Требуемая сортировка для корректного разбора ссылочных значений: элементы перечисленные в LOW_PRIORITY_DOCUMENTS должны идти после остальных
 */
class LinkedFilesSorter implements Comparator<String> {
    /**
     * Files of these content types must come after all others so their references resolve against
     * documents already imported.
     */
    private static final List<String> LOW_PRIORITY_DOCUMENTS = Arrays.asList("doc/budget_expense_list", "doc/contract2payment");

    private List<String> lowPriorityTypes;
    private File tempFolder;
    private Map<String, String> fileNames;
    private List<String> userOrders;

    /**
     * Caches resolved types per file so each file's content is read at most once, even though sort
     * compares it many times.
     */
    private Map<String, String> contentTypes = new HashMap<>();

    LinkedFilesSorter(File tempFolder, List<String> userOrders, Map<String, String> fileNames) {
        this(LOW_PRIORITY_DOCUMENTS, tempFolder, userOrders, fileNames);
    }

    LinkedFilesSorter(List<String> lowPriorityTypes, File tempFolder, List<String> userOrders, Map<String, String> fileNames){
        this.lowPriorityTypes = lowPriorityTypes;
        this.tempFolder = tempFolder;
        this.userOrders = userOrders;
        this.fileNames = fileNames;
    }

    @Override
    public int compare(String file1, String file2) {
        String contentType1 = resolveContentType(file1);
        String contentType2 = resolveContentType(file2);

        // Priority is decided first; only files in the same priority group fall through to the
        // user order.
        if(lowPriorityTypes.contains(contentType1) && !lowPriorityTypes.contains(contentType2)){
            return 1;
        } else if(lowPriorityTypes.contains(contentType2) && !lowPriorityTypes.contains(contentType1)){
            return -1;
        }

        // A name missing from userOrders gives -1 and so sorts before all listed names.
        int i1 = userOrders.indexOf(file1);
        int i2 = userOrders.indexOf(file2);

        if (i1 < i2) {
            return -1;
        } else if (i1 == i2) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Определение contentType по содержимому файла во временной папке. Результат кэшируется.
     * @param file исходное имя файла
     * @return тип, определённый по файлу, или "unknown", если не удалось определить
     */
    private String resolveContentType(String file) {
        String type = contentTypes.get(file);
        if (type == null) {
            String fileName = fileNames.get(file);
            if (fileName != null) {
                // Missing keys or paths that are not regular files resolve to "unknown", which
                // counts as normal priority.
                File f = new File(tempFolder, fileName);
                if (f.isFile()) {
                    type = ImportUtils.getContentTypeFromBnfFile(f, 0L);
                }
            }
            if (type == null) {
                type = "unknown";
            }
            contentTypes.put(file, type);
        }
        return type;
    }
}
