package com.melrinia.sinker;

import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.RecordConverter;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.sign.SignCountHelper;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Строит набор строк списка документов.
 */
public class DocumentRowBuilder
{
	/**
	 * Maps a row key to a field spec: either a content index such as "3", or a template such as
	 * "{0} / {2}".
	 */
	private Hashtable fieldMap;
	private String folder;
	private Vector rows;
	private DatabaseSession handler;

	/**
	 * Types whose rows get R = 0 when the read flag is not set.
	 */
	private static final List defaultReadTypes = Arrays.asList(
			"doc/incoming_encashed_contract",
			"doc/incoming_payment_request",
			"doc/bargain_confirmation",
			"doc/balance_confirmation",
			"doc/notice",
			"doc/cash_report",
			"doc/statement",
			"doc/corp_card_statement",
			"doc/investment_notice"
	);

	public DocumentRowBuilder(DatabaseSession handler, Hashtable fieldMap, String folder)
	{
		this.fieldMap = fieldMap;
		this.folder = folder;
		rows = new Vector<>();
		this.handler = handler;
	}

	/**
	 * Добавляет строку для очередного документа.
	 * @param recordId идентификатор документа.
	 * @param doc объект сохраненного документа
	 */
	public void addDocument(Long recordId, PersistentDocument doc)
			throws ChainedException
	{
		String type = doc.getType();

		// Letters are filtered only for outbox and inbox; other folders show all letters.
		if(folder != null && "doc/letter".equals(type))
		{
			/* Письма фильтруются по атрибуту OWN: в outbox не попадают
			 * письма с OWN = "B", в inbox попадают только они.
			 */
			String own = doc.getAttribule("OWN");

			if(folder.equals("outbox"))
			{
				if(own != null && own.equals("B"))
					return;
			}
			else if(folder.equals("inbox"))
			{
				if(own == null || !own.equals("B"))
					return;
			}
		}

		Object[] contents = doc.getContent();

		KeyValueContent row = new KeyValueContent(type);
		/* Типы полей документа */
		Vector fieldTypes = RecordConverter.getFieldTypes(type);

		// The Hashtable gives no defined key order, but each key is written exactly once.
		Enumeration keys = fieldMap.keys();

		while(keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			String field = (String) fieldMap.get(key);
			String value = "";

			// With contents A, B, C, the template "{0} / {2}" gives "A / C". An index beyond
			// contents yields an empty piece.
			if(field.contains("{"))
			{
				// шаблон со ссылками на поля документа вида {N}
				StringBuilder stringBuilder = new StringBuilder();
				
				for(int i=0; i < field.length(); i++)
				{
					char c = field.charAt(i);
					if(c == '{')
					{
						// A '{' without a closing '}' makes indexOf return -1 and substring throw.
						// Non-numeric text inside braces throws NumberFormatException. Neither is
						// caught here.
						int endIndex = field.indexOf('}',i);
						String s = field.substring(i+1, endIndex);
						int v = Integer.parseInt(s);
						// Only the contents length is checked, so fieldTypes must have an entry at
						// every index used.
						if(v < contents.length)
						{
							value = RecordConverter.formatValue(contents[v], fieldTypes.get(v));
						}
						else
							value = "";
						
						stringBuilder.append(value == null ? "" : value);
						
						// The loop's increment then moves past the closing brace.
						i = endIndex;
					}
					else
						stringBuilder.append(c);
				}
				
				value = stringBuilder.toString();
			}
			else
			{
				// A spec without '{' must be a plain integer, or NumberFormatException is thrown.
				int fieldNum = Integer.parseInt(field);
				if(fieldNum < contents.length)
				{
					value = RecordConverter.formatValue(contents[fieldNum], fieldTypes.get(fieldNum));
				}
				else
					value = "";
			}

			row.setField(key, value);
		}

		/* Признаки S и SS по состоянию документа. */
		DocumentStatus status = DocumentStatus.valueOf(doc.getStatus());
		// Waiting for commit takes priority over local statuses. Other statuses leave S and SS
		// unset.
		if(doc.isWaitCommit())
		{
			row.setField("S", "2");
			row.setField("SS", "1");
		}
		else if (Arrays.asList(new DocumentStatus[]{DocumentStatus.NEW_LOCAL, DocumentStatus.ON_SIGN_LOCAL,
				DocumentStatus.DELETED_LOCAL, DocumentStatus.PATTERN_LOCAL, DocumentStatus.DELETED_PATTERN_LOCAL,
				DocumentStatus.EXECUTED_LOCAL, DocumentStatus.REJECTED_LOCAL, DocumentStatus.ON_SUBMIT_LOCAL}).contains(status))
		{
			row.setField("S", "1");
		}

		/* Запоминаем тип документа */
		row.setField("CT", type);
		
		/* Запоминаем статус */
		row.setField("ST", buildStatus(doc));

		/* Запоминаем идентификатор */
		row.setField("ID", Long.toString(recordId));

		/* Запоминаем внешний идентификатор */
		row.setField("EXT_ID", doc.getExternalID());

		/* Запоминаем версию */
		row.setField("V", Integer.toString(doc.getVersion()));

		/* Признак наличия вложений */
		String attach_type = doc.getAttribule("A");

		// A is set only for a non-empty attribute; otherwise the field is absent.
		if(attach_type != null && attach_type.length() > 0)
			row.setField("A", "1");

		/* Признак непрочитанности */
		String read_flag = doc.getAttribule("R");

		/* Если флаг прочтения не задан, для папки inbox и типов
		 * из defaultReadTypes выставляем R = 0.
		 */
		if(read_flag == null || read_flag.length() == 0)
			if("inbox".equals(folder) || defaultReadTypes.contains(type))
				row.setField("R", "0");

		/* Значение из последней строки атрибута H */
		row.setField("T", extractValue(doc.getAttribule("H")));

		/* Сохраняем коммент */
		row.setField("COM", doc.getAttribule("CC"));

		/* Владелец */
		row.setField("OWNER_ID", Long.toString(doc.getOwnerId()));

		/* Атрибут C */
		row.setField("C", doc.getAttribule("C"));

		// Letters filtered out above return before this point and produce no row.
		rows.addElement(row);
	}

	/**
	 * Возвращает построенный набор строк. Набор может быть пустым.
	 */
	public Vector getRows()
	{
		return rows;
	}

	private String buildStatus(PersistentDocument doc) throws ChainedException
	{
		DocumentStatus status = DocumentStatus.valueOf(doc.getStatus());

		// An UNKNOWN status gives an empty ST.
		if (status == DocumentStatus.UNKNOWN)
			return "";

		boolean isCultDoc =
			("doc/channels_settings".equals(doc.getType())
			 || doc.getType().startsWith("doc/delivery_"));

		/* Счетчик подписей выводится для документов на подписи,
		 * кроме настроек каналов и документов доставки.
		 */
		if ((status == DocumentStatus.ON_SIGN || status == DocumentStatus.ON_SIGN_LOCAL) && ! isCultDoc)
		{
			// offer is the number of set bits, so groups 0b101 give 2 and the result reads
			// "<status>;2/1".
			int offer = Integer.bitCount(doc.getSignGroups());
			int actual = SignCountHelper.getSignCount(handler, doc);

			// A count of -1 means the number of signatures could not be determined.
			if (actual == -1)
			{
				/* Количество подписей не определено. */
				return status + ";" + offer + "/" + "?";
			}

			return status + ";" + offer + "/" + actual;
		}

		return status.toString();
	}

	/**
	 * Извлекает параметр из строки.
	 */
	private String extractValue(String string)
	{
		if (string == null)
			return "";

		// Only the last line of a multi-line value is used.
		int start = string.lastIndexOf('\n');
		
		if(start != -1)
			string = string.substring(start + 1);
		
		StringTokenizer tokenizer = new StringTokenizer(string, "\t");
		
		// StringTokenizer skips empty tokens, so consecutive tabs count as one separator.
		if(tokenizer.countTokens() < 2)
			return "";
		
		tokenizer.nextToken();
		
		string = tokenizer.nextToken();
		int equal = string.indexOf("=");
		
		if(equal == -1)
			return "";
		
		// For "x\nA\tK=v 1\tZ", the second token is "K=v 1" and the result is "v 1".
		return string.substring(equal + 1).trim();
	}

}
