/*
 * Parses a token list into a tree of FilterNode operands joined by AndNode and OrCondition, then
 * evaluates it against a FieldNode. Tokens are either FilterNode operands or the Character values
 * '(', ')', '&' and '|'. parseOperand and parseChain share the cursor position and the parenDepth
 * counter. The constructor checks that the parentheses balance and that every token was used.
 */
package serial;

import java.util.Vector;

final class FilterTree
{  
   /**
    * Set by the constructor; matches, validate and createContext all dereference it.
    */
   FilterNode root;
   private FilterNode spare;
   private int position;
   private int parenDepth=0;
   
   public final boolean matches(FieldNode f) 
   {
       return root.matches2(f);
   }

   FilterTree(Vector tokens) throws CountersException
   {
       try
       {
           Object[] a=new Object[tokens.size()];
           tokens.copyInto(a);
           position=0;
           root=parseOperand(a);
           if ( parenDepth != 0 )
               throw new CountersException("ASSERT: parens!=0");
           if ( position != a.length )
               throw new CountersException("ASSERT: parser_pos!=array.length");
       }
       catch (Exception e)
       {
           // Every failure is rethrown wrapped in this one message. That includes the assertion
           // exceptions above and an index running past the array when an operator or '(' is the
           // last token.
           throw new CountersException("Can't make eval tree.", e);
       }
   }
   
   final void validate() throws CountersException
   {
       root.validate();
   }
   
   final FieldNode createContext()
   {
       FieldNode f=new FieldNode();
       root.fillContext(f);
       return f;
   }
    
   /**
    * Folds operators strictly left to right with no precedence between & and |, so a | b & c
    * builds ((a | b) && c). Returns at the end of the tokens or after consuming the ')' that
    * closes the current group.
    */
   private FilterNode parseChain(FilterNode result, Object[] tokens) 
       throws CountersException
   {
       Object tok;
       char op;
       while ( true )
       {
            if ( tokens.length==position )
                 return result;                
            tok=tokens[position++];
            if ( !(tok instanceof Character) )
                throw new CountersException("Unexpected token: "+tok);
            if ( (op=((Character)tok).charValue())=='&' )
            {
                tok=tokens[position++];
                if ( tok instanceof Character&&((Character)tok).charValue()=='(') 
                {
                     openParen();
                     // The nested parseOperand consumes up to and including the matching ')', and
                     // then this loop carries on with the outer chain; for [a, '&', '(', b, '|',
                     // c, ')', '|', d] the result is Or(And(a, Or(b, c)), d).
                     result=new AndNode(result, parseOperand(tokens));
                     continue;
                }
                if ( tok instanceof FilterNode )
                     result=new AndNode(result, (FilterNode)tok);
                else
                    throw new CountersException("Unexpected token: "+tok);
            }
            else
                if ( op=='|' )
                {
                    tok=tokens[position++];
                    if ( tok instanceof Character&&((Character)tok).charValue()=='(' ) 
                    {
                        openParen();
                        result=new OrCondition(result, parseOperand(tokens));
                        continue;
                    }
                    if ( tok instanceof FilterNode )
                        result=new OrCondition(result, (FilterNode)tok);
                    else
                        throw new CountersException("Unexpected token: "+tok);
                }
                else
                    if ( op==')' )
                    {
                        if ( parenDepth==0 )                             
                            throw new CountersException("Unexpected close paren");
                        closeParen();
                        break;                        
                    }
                    else
                        throw new CountersException("Unexpected token: "+(char)op);
       }
       return result;                         
   }

   private FilterNode parseOperand(Object[] tokens) 
       throws CountersException
   {
       FilterNode result;
       Object tok=tokens[position++];
       if ( tok instanceof FilterNode )
           result=parseChain((FilterNode)tok, tokens);
       else
         if ( tok instanceof Character&&((Character)tok).charValue()=='(' )
         {
             openParen();
             // The inner chain stops at the matching ')', and the chain after it continues at this
             // level, so ( a ) & b yields And(a, b).
             result=parseOperand(tokens);
             result=parseChain(result, tokens);
         }
         else
            throw new CountersException("Unexpected token: "+tok);
       
       return result;
   }
   
   
   private void openParen()
   {
       parenDepth++;
   }
   
   private void closeParen() throws CountersException
   {
       if ( parenDepth==0 )                             
           throw new CountersException("Unexpected close paren");
       parenDepth--;
       return;
   }
   
   public final String toString()
   {
       StringBuffer sb=new StringBuffer("filter[ ");
       if ( root !=null ) sb.append("scan: ").append(root.toString());
       sb.append(" ]");
       return sb.toString();
   }
   
   
}
