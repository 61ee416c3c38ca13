/*
 * Receives Response events and forwards their data to script functions through an Evaluator. The
 * success or error target is chosen from the response type; a target is either one ExprFunction or
 * a ValueChain resolved into a Vector of functions. Each function is evaluated with a two-element
 * list of the function and the wrapped response data. When both the response and this subscriber
 * have extra data or an extra target, that data goes to the extra target the same way.
 */
package com.melrinia.support;

import java.util.Vector;

public class NamedSubscriber implements ResponseSink
{
	String name;
	Evaluator dispatcher;
	Object successTarget;
	Object errorTarget;
	Object extraTarget;
	EvalContext context;
	  
	public NamedSubscriber(Evaluator dsptchr, EvalContext cntxt, Object suTarget, Object errTarget, Object extTarget)
	{
		// The success target must be non-null, because its toString becomes the name.
		name = suTarget.toString();
		dispatcher = dsptchr;
		successTarget = suTarget;
		errorTarget = errTarget;
		extraTarget = extTarget;
	    context = cntxt;		    
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public synchronized void onEvent(Object event)
	{
		Response resp = (Response)event;
		Object target = null;
		// Any type other than exactly "error" goes to the success target.
		if ( resp.type.equals("error") )
			target = errorTarget;
		else
			target = successTarget;
		    
		try
		{
			Vector funcs = new Vector();
			if ( target instanceof ExprFunction )
				funcs.addElement(target);
			else
				funcs = (Vector)((ValueChain)target).resolveFinal(null, context);
			for ( int i = 0; i < funcs.size(); i++ )
			{
				Vector<Object> callCtx = new Vector<Object>();
				callCtx.addElement(funcs.elementAt(i));
				callCtx.addElement(EvalResult.fromData(resp.data));
				dispatcher.evaluate(EvalResult.fromList(callCtx), context);  
			}
			if ( resp.extraData != null && extraTarget != null )
			{
				Vector extraFuncs = new Vector();
				if ( extraTarget instanceof ExprFunction )
					extraFuncs.addElement(extraTarget);
				else
					extraFuncs = (Vector)((ValueChain)extraTarget).resolveFinal(null, context);
				for ( int i = 0; i < extraFuncs.size(); i++ )
				{
					Vector<Object> callCtx = new Vector<Object>();
					callCtx.addElement(extraFuncs.elementAt(i));
					callCtx.addElement(EvalResult.fromExtra(resp.extraData));
					dispatcher.evaluate(EvalResult.fromList(callCtx), context);  
				}
			}
		}
		catch(Exception _ex)
		{
			_ex.printStackTrace();
		}
	}
}
