package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.PersistentDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Генератор порядкового номер документа 
 * "Заявление на открытие депозита" (doc/investment_open).
 * Уникальность номера проверяется в рамках генерального соглашения.
 */
public class DocumentNumberGenerator {

	/**
	 * Свойства клиентской базы, говорящая о том,
	 * что номер заявления на открытие депозита 
	 * должен быть уникальным в рамках генерального соглашения.
	 */
	public static final String UNIQUE_NUMBER_SETTING
		= "documents.investment_open.doc_number.unique_within_agreement";

	/**
	 * Together these define the scope in which numbers must be unique.
	 */
	private String agreementNumber;
	private Date agreementDate;
	private String docNumber;

	/**
	 * Left out of the search so that a document being edited does not collide with its own number.
	 */
	private Long excludedDocId; // Документ, исключаемый из проверки

	public DocumentNumberGenerator(String agreementNumber, Date agreementDate
			, String docNumber, Long excludedDocId) {
		this.agreementNumber = agreementNumber;
		this.agreementDate = agreementDate;
		this.docNumber = docNumber;
		this.excludedDocId = excludedDocId;
	}

	/**
	 * Возвращает очередной порядковый номер,
	 * проверяя при этом его на уникальность
	 * в составе: номер генсоглашения, дата гснсоглашения, собственно номер
	 * В качестве порядкового номера выбирается
	 * наибольший существующий + 1
	 * При исчерпании доступного диапазона,
	 * исходя из разрядности порядкового номера,
	 * начинается поиск "дырок" в существующем наборе.
	 * @return порядковый номер
	 */
	public long nextNumber() {
		try {
			checkUniqueSetting();

			// The list is sorted ascending, so the last element is the largest number in use.
			List existing = findExistingNumbers();
			long lastExisting;
			
			if (existing.size() == 0) {
				lastExisting = 0;
			} else {
				lastExisting = ((Long)existing.get(existing.size()-1)).longValue();
			}
			long nextKandidate = lastExisting + 1;
			
			String docNumberMaxLengthStr = SinkerServer.readClientAttribute(SinkerServer.getClientDb(),
				"documents.investment_open.num_doc.length");
			// Maximum number of digits, 5 by default. With existing numbers up to 99999 the next
			// candidate, 100000, is too long, so the first gap is used.
			int docNumberMaxLength = (docNumberMaxLengthStr == null)? 5: Integer.valueOf(docNumberMaxLengthStr).intValue();
			
			if (Long.toString(nextKandidate).length() <= docNumberMaxLength) {
				return nextKandidate;
			} else {
				return findFirstGap(existing);
			}
		} catch(ChainedException e) {
			throw new RuntimeException("Ошибка при получении номера документа 'Заявление на открытие депозита' в рамках генерального соглашения", e);
		}
	}

	/**
	 * Проверяет уникальность номера.
	 * @param number проверяемый номер.
	 * @return true, если номер уже существует.
	 */
	public boolean isNumberTaken(Long number) {
		try {
			checkUniqueSetting();

			List existing = findExistingNumbers();
			return existing.contains(number);
		} catch(ChainedException e) {
			throw new RuntimeException("Ошибка при проверке номера документа 'Заявление на открытие депозита' в рамках генерального соглашения", e);
		}
	}

	/**
	 * Проверяет клиентскую базу на наличие настройки для проверки уникальности
	 * номера заявления. Генератор должен быть использован только при выставленной настройке!
	 */
	private void checkUniqueSetting() throws ChainedException {
		// Any value other than exactly "true", including an unset attribute, makes the generator
		// refuse to run.
		if ( !"true".equals(SinkerServer.readClientAttribute(SinkerServer.getClientDb(),
				UNIQUE_NUMBER_SETTING))) {
			throw new RuntimeException("Использование " + this.getClass().getName()
				+ " допустимо только при выставленном в true св-ве "
				+ UNIQUE_NUMBER_SETTING);
		}
	}

	/**
	 * Возвращает упорядоченный список уже имеющихся номеров.
	 */
	private List findExistingNumbers() throws ChainedException {
		List result = new ArrayList();
		ObjectQuery oq = new ObjectQuery(PersistentDocument.class,
				"type=={0} && status!={1}");
		oq.setParameter(0, "doc/investment_open");
		oq.setParameter(1, DocumentStatus.DELETED_AFTER_REJECT.getCode());
		SortableObjectSet docs = SinkerServer.getClientDb().query(oq);
		for (int i = 0; i < docs.size(); i++) {
			// excludedDocId may be null; that excludes nothing.
			if (!docs.getKey(i).equals(excludedDocId)) {
				Object[] content = ((PersistentDocument)docs.getObject(i)).getContent();
				// Field positions used here: 41 is the document number, 7 and 8 are the agreement
				// number and date, and 1 is the sequence number that is collected.
				String existingDocNumber = (String)content[41];
				String existingGenAgrId = (String)content[7];
				Date existingGenAgrDate = (Date)content[8];
				if (matchesAgreement(existingGenAgrId, existingGenAgrDate, existingDocNumber)) {
					result.add((Long)content[1]);
				}
			}
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * Является ли проверяемый элемент частью генерального соглашения, номер которого задан в конструкторе?
	 */
	private boolean matchesAgreement(String ga, Date gad, String dn) {
		// When either document number is missing, a document matches on agreement number and date;
		// otherwise only the document numbers are compared.
		if (this.docNumber == null || dn == null) {
			return ga.equals(this.agreementNumber) && gad.equals(this.agreementDate);
		} else {
			return dn.equals(this.docNumber);
		}
	}

	/**
	 * Поиск "дырки" в упорядоченном множестве последовательных чисел
	 */
	private long findFirstGap(List orderedExisting) {
		// Returns the first position i where the i-th number is not i. For {1,2,4} that is 3. With
		// no gap, as in {1,2,3}, the last number, 3, is returned. An empty list gives 0.
		long gap = 0;
		for (Iterator it = orderedExisting.iterator(); it.hasNext();) {
			gap++;
			long actual = ((Long)it.next()).longValue();
			if (gap != actual) {
				break;
			}
		}
		return gap;
	}
	
}
