/*
 * Represents the conjunction of two filter nodes: matches2 succeeds only when both children match,
 * and fillContext and validate pass through to the left child and then the right. normalize first
 * normalizes both children. Then, depending on the states they report, it moves operands between
 * this node and a child AndNode, so the set of conjuncts stays the same. addToken ignores its
 * token, since both operands are fixed in the constructor.
 */
package serial;

final class AndNode extends FilterNode
{
   private FilterNode left;
   private FilterNode right;
   
   AndNode(FilterNode left, FilterNode right) throws CountersException
   {
       this.left=left;
       this.right=right;
   }
   
   final void fillContext(FieldNode f)
   {
       left.fillContext(f);
       right.fillContext(f);
   }
   
   // rotates the operands of nested conjunctions; returns the resulting state (0, 1 or 2)
   final int normalize()
   {
       // Children are normalized before this node reads their states, so any rotation below has
       // already happened when operands are moved here.
       int leftState=left.normalize();
       int rightState=right.normalize();    
       if ( leftState==0 )
           switch ( rightState )
           {
               case 2:
                   return 1;
                   
               case 0:
                   return 0;
                   
               default:
                   // With a state-0 left and an AndNode on the right, (L && (A && B)) is rebuilt
                   // in place as ((L && A) && B): r becomes the left operand holding L and A, and
                   // B moves up to the right.
                   if ( right instanceof AndNode )
                   {
                       AndNode r=(AndNode)right;
                       FilterNode drop=r.right;
                       r.right=left;
                       left=right;
                       right=drop;
                       drop=r.left;
                       r.left=r.right;
                       r.right=drop;
                       return 1;
                   }
                   return 1;
           }
       else
           if ( leftState==2 )
           {
               FilterNode drop;
               switch( rightState )
               {
                   // A state-2 left with a state-0 right is swapped so the state-0 operand ends up
                   // on the left.
                   case 0:
                       drop=right;
                       right=left;
                       left=drop;
                       return 1;
                       
                   case 2:
                       return 2;                       
                       
                   default:
                       // Here (L && (A && B)) becomes (A && (L && B)): only L and A trade places.
                       if ( right instanceof AndNode )
                       {                                                      
                           AndNode r=(AndNode)right;
                           drop=r.left;
                           r.left=left;
                           left=drop;
                           return 1;
                       }
                       return 2;                 
               }
           }
           else
           {
               if ( left instanceof AndNode )
               {
                   FilterNode drop;
                   AndNode l;
                   // With left (A && B), a state-0 right R gives ((A && R) && B), a state-2 right
                   // gives (A && (R && B)), and an AndNode right (C && D) gives ((A && C) && (B &&
                   // D)).
                   switch( rightState )
                   {
                       case 0:
                           l=(AndNode)left;
                           drop=l.right;
                           l.right=right;
                           right=drop;
                           return 1;
                           
                       case 2:
                          l=(AndNode)left;
                          drop=l.left;
                          l.left=right;
                          right=left; 
                          left=drop;    
                          return 1;
                            
                       default:
                           if ( right instanceof AndNode )
                           {                             
                               l=(AndNode)left;
                               AndNode r=(AndNode)right;
                               drop=l.right;
                               l.right=r.left;
                               r.left=drop;
                               return 1;
                           }
                           return 2;                 
                   }                   
               }
               else
                    return 2;
           }
   }
   
   final void validate() throws CountersException
   {
       left.validate();
       right.validate();
   }

   final void addToken(Object token) throws CountersException
   {
   }
   
   final boolean matches2(FieldNode f)
   {
       // Short-circuit evaluation means the right child is not tested once the left one fails.
       if ((!left.matches2(f)) || (!right.matches2(f)))
           return false;
       return true;
   }
   
   public final String toString()
   {
       return new StringBuilder("(").append(left.toString())
                 .append(" && ").append(right.toString())
                 .append(")").toString();
   }
   
   
}
