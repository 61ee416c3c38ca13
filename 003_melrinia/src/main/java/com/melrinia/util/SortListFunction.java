package com.melrinia.util;

import java.util.Vector;

/**
 * The sort-list function.
 */
public class SortListFunction extends AbstractFunction
{

    /* (non-Javadoc)
     * @see com.melrinia.util.AbstractFunction#evaluate(LispInterpreter, Vector, ScopedContext)
     */
    protected Object evaluate(LispInterpreter interp, Vector arguments,
            ScopedContext context) throws InterpreterException
    {
        Atoms nil = Atoms.NIL;
        //The first argument evaluates to the list to sort.
        try
        {
            Object test = interp.evalElement ( arguments.elementAt(0), context);
            // The first argument has to evaluate to an ExprValue holding a Vector; anything else
            // raises ClassCastException, reported below as a compare error.
            Vector toSort = 
                (Vector) ((ExprValue) test).resolveValue(null, context);
            //extract the pointer to the function
            Object function = interp.evalElement (arguments.elementAt(1), context);
            
            LispComparator compare = 
                new LispComparator ( ((ExprValue)function), context);
            
            // Both vectors start with the same contents, because the merge steps alternate between
            // them as source and destination.
            Vector sorted = (Vector) toSort.clone();
            
            //Now we can sort the vector
            mergeSort ( toSort, sorted, compare, 0, toSort.size() );
            return Atoms.newVector(sorted);
        
        }//end try
        catch (ClassCastException e)
        {
            throw new InterpreterException 
                ("Non-number type return the compare function.", null); 
        }//end catch
        
        
    }//end evaluate
    
    
    /* (non-Javadoc)
     * @see com.melrinia.util.AbstractFunction#checkArguments(java.util.Vector)
     */
    public void checkArguments( Vector arguments ) throws InterpreterException
    {
        // Verify the number of arguments passed in.
        if ( arguments.size() > 2)
        {
            throw new InterpreterException ( 
                "Incorrect number of arguments to sort-list.", arguments);
        }
    }//end checkArguments
    

    /**
     * Merge sort of a range of a Vector, using insertion sort on short ranges.
     */
    @SuppressWarnings("unchecked")
    private void mergeSort ( Vector src, Vector dest, LispComparator compare, 
        int low, int high) throws InterpreterException
    {
        // Ranges are half-open: low is included and high is not.
        int length = high - low;
        
        //Insertion sort on smallest arrays
        if (length < 7)
        {
            for (int i = low; i < high; i++)
                for (int j = i; j > low && 
                     compare.compare(dest.elementAt(j-1), dest.elementAt(j)) > 0; j--)
                     this.swap ( dest, j, j-1);
            return;
        }//end if
        
        //recursively sort the halves of each source
        int mid = (low + high) / 2;
        // The two halves are sorted into src, by swapping roles, so the merge below can read from
        // src and write into dest.
        mergeSort ( dest, src, compare, low, mid);
        mergeSort ( dest, src, compare, mid, high);
        
        // If the list is already in order, and there is nothing to be gained by merging,
        // just copy from source to dest.
        if ( compare.compare(src.elementAt(mid - 1), src.elementAt(mid)) <= 0)
        {
            for ( int i = low; i < high; i++ )
                dest.setElementAt(src.elementAt(i), i);
            return;
        }//end if
        
        // merge sorted halves (now in source) into dest
        for ( int i = low, p = low, q = mid; i < high; i++)
        {
            // Ties take the left element first, so equal elements keep their order and the sort is
            // stable.
            if ( q >= high || (p < mid && 
                 compare.compare( src.elementAt(p), src.elementAt(q)) <= 0) )
                 {
                    dest.setElementAt(src.elementAt(p++),i);
                 }
            else
            {
                dest.setElementAt(src.elementAt(q++), i);
            }//end else
        }//end for loop
    }//end mergeSort
    
    /**
     * Swap the values represented by index1 and index2 in the vector.
     */
    private static void swap ( Vector v, int index1, int index2)
    {
        Object temp = v.elementAt(index1);
        v.setElementAt(v.elementAt(index2), index1);
        v.setElementAt(temp, index2);
    }//end swap

}//end class
