package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.security.pkix.primitive.AbstractSequence;

// Структура ASN для последовательности запросов.
public class RequestList extends AbstractSequence{

/**
* Декодер последовательности запросов.
*/

public static final Decoder2 DECODER = new OcspResponseParser();

public RequestList(){ // пустая последовательность запросов
 super(RequestList.class);
}

/**
 * Adds the array items in order; a null array throws NullPointerException from the loop.
 */
public RequestList(Request[] requests){ // конструктор последовательности запросов
 super(RequestList.class);
for (Request request : requests){
 sequence.add(request);
 }
}

/**
 * Package-private so only decoders build a list from an already decoded sequence.
 */
RequestList(ASN1Sequence encoder){ // создание из уже декодированной последовательности
 super(encoder, RequestList.class);
}

/**
 * Returns a new array on each call; an item that is not a Request throws ClassCastException.
 */
public Request[] getRequests(){ // возвращает запросы в виде массива
 Request[] requests = new Request[sequence.size()];
 for (int i = 0; i < sequence.size(); i++)
 requests[i] = (Request) sequence.get(i);
 return requests;
}

@Override
public String toString(){
 StringBuilder builder = new StringBuilder();
 builder.append("Requests [");
 builder.append("sequence=").append(sequence);
 builder.append("]");
 return builder.toString();
}
}
