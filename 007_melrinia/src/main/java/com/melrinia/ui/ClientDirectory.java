package com.melrinia.ui;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

/** API доступа к справочникам клиента */
public interface ClientDirectory
{   /** Получить сумму прописью в рублях */
    /**
     * The three word methods differ only in the unit or gender of the spelled-out amount.
     */
    public String toRubleWords(long amount);
    
    /** Получить сумму прописью в копейках */
    public String toKopeckWords(long amount);
    
    /** Получить сумму прописью в женском роде */
    public String toFemaleWords(long amount);
    
    /** Поиск параметров валюты по предложенному запросу */
    public ParamDescriptor forCurrency(OpersExportInfo request);
}
