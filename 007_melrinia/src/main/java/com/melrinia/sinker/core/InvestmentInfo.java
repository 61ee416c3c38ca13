package com.melrinia.sinker.core;

public class InvestmentInfo {

     /**
      * Stored as raw text; nothing in this class parses or checks it against the layout below.
      */
     public String xml;  /* XML в формате:
                         <Records>
                             <Record>
                                 <Group></Group>
                                 <Value1></Value1>
                                 <Value2></Value2>
                                 <Reserv1></Reserv1>
                                 <Reserv2></Reserv2>
                             </Record>
                         </Records>
                         */

}
