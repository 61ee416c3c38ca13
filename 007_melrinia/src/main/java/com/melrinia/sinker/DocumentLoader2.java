/*
 * Provides static lookups over a given database session: a Contract by its id, and the list of
 * ContractPayer records for a contract id. Query failures are logged and rethrown as a code-4
 * CanNotLoadDocument ServiceException that does not carry the original cause.
 */
package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;

import java.util.ArrayList;
import java.util.List;

/** Класс для взыска документ по ID.
 */
public class DocumentLoader2 {

	/**
	 * The private constructor leaves only the static methods usable.
	 */
	private DocumentLoader2() {
	}

	public static Contract loadContract(DatabaseSession session, Long id)
		throws ServiceException {
		try {
			ObjectQuery oq = new ObjectQuery(Contract.class, "id=={0}");
			oq.setParameter(0, id);
			SortableObjectSet docs = session.query(oq);

			// Документ найден
			Contract doc = (Contract)docs.getObject(0);

			// Only the first object of the query result is returned.
			return doc;
		}
		catch (ChainedException e) {
			SinkerServer.logError("DocumentLoader: " + Messages.getMessage("CanNotLoadDocument"), e);
			throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"));
		}
	}

	public static List loadContractPayers(DatabaseSession session, Long id)
		throws ServiceException {
		try {
			List payers = new ArrayList();

			ObjectQuery oq = new ObjectQuery(ContractPayer.class, "contractId=={0}");
			oq.setParameter(0, id);
			SortableObjectSet docs = session.query(oq);

			// Payers are added in the order of the result set, and no matches give an empty list.
			for (int i = 0; i < docs.size(); i++) {
				payers.add((ContractPayer)docs.getObject(i));
			}

			return payers;
		}
		catch (ChainedException e) {
			SinkerServer.logError("DocumentLoader: " + Messages.getMessage("CanNotLoadDocument"), e);
			throw new ServiceException(4, Messages.getMessage("CanNotLoadDocument"));
		}
	}

}
