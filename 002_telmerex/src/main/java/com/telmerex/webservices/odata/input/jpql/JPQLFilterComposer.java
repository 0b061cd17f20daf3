/*
 * Turns a filter expression into a JPQL/HQL condition fragment for one persistent entity class.
 * The constructor parses the expression into elements and appends them to a doubly linked chain,
 * keeping list order and previous/next links in step. getHql rewrites certain patterns in place by
 * parsing a replacement expression and splicing its elements over the matched ones, then
 * concatenates each element's HQL text. These rewrites change the chain permanently, so a second
 * getHql call works on the chain as already rewritten.
 */
package com.telmerex.webservices.odata.input.jpql;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.webservices.odata.input.jpql.elements.ComposerBase;
import com.telmerex.webservices.odata.input.jpql.elements.ElementBase;
import com.telmerex.webservices.odata.input.jpql.elements.ElementParser;
import com.telmerex.webservices.odata.input.jpql.elements.Property;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterOperator;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterValue;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JPQLFilterComposer extends ComposerBase
{
    private static final Logger LOG = LoggerFactory.getLogger( JPQLFilterComposer.class );
    /**
     * Every property in the output is qualified with this prefix, so a property whose HQL is name
     * is written as o0.name.
     */
    private final static String ALIAS_TABLE = "o0.";
    private final String enteredQuery;
    private final String dialect;
    private final Map<String, Object> params = new LinkedHashMap();
    //Chain of Elements - Contains all the operators, operands, brackets and logical operators.
    private final LinkedList<ElementBase> chainOfElements = new LinkedList();

    /**
     * Parsing happens eagerly, so parse failures surface from the constructor rather than from
     * getHql.
     */
    public JPQLFilterComposer(Class<? extends BaseEntity> persistentClass, String stringExpression, String dialect) throws JPQLExecutionException
    {
        super( persistentClass );

        this.enteredQuery = stringExpression;
        this.dialect = dialect;

        addAll( ElementParser.parseFilter( persistentClass, enteredQuery, this.dialect ) );
    }

    public StringBuilder getHql() throws JPQLExecutionException
    {
        // the chain may grow while replacing elements, so its size is re-read on every iteration
        for ( int i = 0; i < chainOfElements.size(); i++ )
        {
            ElementBase element = chainOfElements.get( i );
            if ( element instanceof Property )
            {
                makeNullComparisonChange( persistentClass, (Property) element );
                makeDefaultComparisonChange( (Property) element );
            }
        }
        changeAddingStringsIntoConcat();


        // Values are appended bare, properties get the alias prefix and a trailing space, and
        // every other element uses its own HQL plus a space; so Name Eq 'x' gives "o0." plus the
        // property's HQL, a space, the operator's HQL, a space, then 'x' with no trailing space.
        StringBuilder hql = new StringBuilder();
        for ( ElementBase filterElement : chainOfElements )
        {
            if ( filterElement instanceof FilterValue )
            {
                FilterValue filterValue = (FilterValue) filterElement;
                hql.append( String.valueOf( filterValue.getValue() ) );
            }
            else if ( filterElement instanceof Property )
            {
                Property property = (Property) filterElement;
                hql.append( ALIAS_TABLE ).append( property.getHql() ).append( " " );
            }
            else
            {
                hql.append( filterElement.getHql() ).append( " " );
            }

        }

        LOG.debug( "composed hql is: {}", hql );

        return hql;
    }

    /**
     * if one of operands we are adding is of String type result expression should be concat
     */
    private void changeAddingStringsIntoConcat() throws JPQLExecutionException
    {
        // Scans by index because changeIntoConcat splices a list into the chain and changes its
        // length; a match is a String property whose next link is an ADD operator.
        for ( int i = 0; i < chainOfElements.size(); i++ )
        {
            ElementBase element = chainOfElements.get( i );
            if ( isFilterProperty( element ) && ((Property) element).getType() == String.class )
            {
                Property property = (Property) element;
                //operator we are checking if it's "add"
                ElementBase operator = element.getNext();
                if ( isFilterOperator( operator ) && ((FilterOperator) operator).getOperator() == FilterOperator.Operator.ADD )
                {
                    //one of result addition operands
                    ElementBase operand = operator.getNext();
                    changeIntoConcat( element, property, operand );
                }
            }
        }
    }

    //changing into concat filter element
    private void changeIntoConcat( ElementBase element, Property property, ElementBase operand ) throws JPQLExecutionException
    {
        // With a property operand, the three elements property, add and operand are replaced by
        // the parsed CONCAT(Name, Other) expression.
        if ( isFilterProperty( operand ) )
        {
            Property property2 = (Property) operand;
            List<ElementBase> replacement = ElementParser.parseFilter( property.getPersistentClass(), "CONCAT(" + property.getName() + ", " + property2.getName() + ")", dialect );
            replace( element, replacement );
        }
        //if add operand is up to String constant
        else if ( isFilterValue( operand ) )
        {
            FilterValue filterValue = (FilterValue) operand;
            if ( filterValue.getType() == FilterValue.FilterValueType.STRING )
            //replacing filter element with concat filter element
            {
                // String values keep their quotes, so Name add 'x' is re-parsed as CONCAT(Name,
                // 'x'); non-string literal operands leave the addition unchanged.
                List<ElementBase> replacement = ElementParser.parseFilter( property.getPersistentClass(), "CONCAT(" + property.getName() + ", " + filterValue.getValue() + ")", dialect );
                replace( element, replacement );
            }
        }
    }

    //changing eq and ne operators to particular filter elements
    private void makeNullComparisonChange( Class<? extends BaseEntity> clazz, Property property ) throws JPQLExecutionException
    {
        List<ElementBase> result = null;
        // Matches a String property followed by an operator and then the NULL operator: Name Eq
        // NULL becomes (Name Eq NULL OR Name Eq ''), and Name Ne NULL becomes (Name Ne NULL AND
        // Name Ne ''), so empty strings count as null. Any other operator before NULL leaves
        // result null and nothing is replaced.
        if ( property.getType() == String.class && isFilterOperator( property.getNext() ) && isFilterOperator( property.getNext().getNext() ) && ((FilterOperator) property.getNext().getNext()).getOperator() == FilterOperator.Operator.NULL )
        {

            FilterOperator operator = (FilterOperator) property.getNext();

            if ( operator.getOperator() == FilterOperator.Operator.EQ )
            {
                result = ElementParser.parseFilter( clazz, "(" + property.getName() + " Eq NULL OR " + property.getName() + " Eq ''" + ")", dialect );
            }
            else if ( operator.getOperator() == FilterOperator.Operator.NE )
            {
                result = ElementParser.parseFilter( clazz, "(" + property.getName() + " Ne NULL AND " + property.getName() + " Ne ''" + ")", dialect );
            }
        }
        if ( result != null )
        {
            // Replaces the property and the two elements after it, which is the whole comparison.
            replace( property, result );
        }
    }

    /**
     * Applies to BinaryVariant properties or the binaryVariantId/VariantId path: for a String
     * comparison against the literal 'default', only the value element is swapped for a fixed
     * token, one element for one, so the chain length is unchanged.
     */
    private void makeDefaultComparisonChange( Property property ) throws JPQLExecutionException
    {

        if ( property.getPersistentClass() == BinaryVariant.class || property.getName().equalsIgnoreCase( "binaryVariantId/VariantId" ) )
        {
            if ( property.getType() == String.class && isFilterOperator( property.getNext() ) && isFilterValue( property.getNext().getNext() ) && ((FilterValue) property.getNext().getNext()).getValue().equals( "'default'" ) )
            {
                replace( property.getNext().getNext(), new FilterValue( "'[#def#]'" ) );
            }
        }

    }

    private static boolean isFilterOperator( ElementBase element )
    {
        return element != null && element instanceof FilterOperator;
    }

    private static boolean isFilterValue( ElementBase element )
    {
        return element != null && element instanceof FilterValue;
    }

    private static boolean isFilterProperty( ElementBase element )
    {
        return element != null && element instanceof Property;
    }

    public Map<String, Object> getParameters()
    {
        return params;
    }

    /**
     * Appends elem and links it to the current last element in both directions; the first element
     * gets no previous link.
     */
    private void add( ElementBase elem )
    {
        if ( chainOfElements.size() > 0 )
        {
            //add additional links with previous Element (if exists)
            elem.setPrevious( chainOfElements.getLast() );
            chainOfElements.get( chainOfElements.size() - 1 ).setNext( elem );
        }
        chainOfElements.add( elem );
    }

    /**
     * Swaps one element for another in place: the neighbours are re-linked to the replacement, and
     * the replacement takes the same list index, so order and links stay aligned.
     */
    private void replace( ElementBase elem, ElementBase replacement )
    {
        if ( elem == null || replacement == null )
        {
            return;
        }
        if ( elem.getPrevious() != null )
        {
            //add additional links with previous Element (if exists)
            elem.getPrevious().setNext( replacement );
        }
        if ( elem.getNext() != null )
        {
            //add additional links with next Element (if exists)
            elem.getNext().setPrevious( replacement );
        }
        replacement.setPrevious( elem.getPrevious() );
        replacement.setNext( elem.getNext() );
        int i = chainOfElements.indexOf( elem );
        chainOfElements.remove( i );
        chainOfElements.add( i, replacement );
    }

    /**
     * Replaces a three-element window, elem plus its two successors, with the list. elem must have
     * at least two successors, since its next and next-next are dereferenced. Only the first and
     * last replacement elements are linked to the surrounding chain.
     */
    private void replace( ElementBase elem, List<ElementBase> replacement )
    {
        if ( elem == null || replacement == null || replacement.size() == 0 )
        {
            return;
        }
        if ( elem.getPrevious() != null )
        {
            //add additional links with previous Element (if exists)
            elem.getPrevious().setNext( replacement.get( 0 ) );
        }
        // following is the element just after the window, or null when nothing follows it; it
        // becomes the successor of the last replacement element.
        ElementBase following = elem.getNext().getNext().getNext();
        if ( following != null )
        {
            //add additional links with next Element (if exists)
            following.setPrevious( replacement.get( replacement.size() - 1 ) );
        }
        replacement.get( 0 ).setPrevious( elem.getPrevious() );
        replacement.get( replacement.size() - 1 ).setNext( following );
        // Removing three times at the same index drops elem and its two successors, because each
        // removal shifts the rest of the list left.
        int i = chainOfElements.indexOf( elem );
        chainOfElements.remove( i );
        chainOfElements.remove( i );
        chainOfElements.remove( i );
        chainOfElements.addAll( i, replacement );
    }

    private void insertBefore( ElementBase elem, ElementBase newElement )
    {
        if ( elem == null || newElement == null )
        {
            return;
        }
        if ( elem.getPrevious() != null )
        {
            newElement.setNext( elem );
            newElement.setPrevious( elem.getPrevious() );
            elem.setPrevious( newElement );
        }
        int i = chainOfElements.indexOf( elem );
        chainOfElements.add( i, newElement );
    }

    private void insertAfter( ElementBase elem, ElementBase newElement )
    {
        insertAfter( elem, newElement, 0 );
    }

    /**
     * offset moves the list position further right: with 0 the new element goes directly after
     * elem, with 1 one place later; when elem is last, it is simply appended. Links are set only
     * when elem has a successor.
     */
    private void insertAfter( ElementBase elem, ElementBase newElement, int offset )
    {
        if ( elem == null || newElement == null )
        {
            return;
        }
        if ( elem.getNext() != null )
        {
            newElement.setPrevious( elem );
            newElement.setNext( elem.getNext() );
            elem.setNext( newElement );
        }
        int i = chainOfElements.indexOf( elem );
        if ( chainOfElements.size() > i + 1 )
        {
            chainOfElements.add( i + offset + 1, newElement );
        }
        else
        {
            chainOfElements.add( newElement );
        }
    }

    /**
     * Appends the elements in the given order through add, so each element is linked to the one
     * before it.
     */
    public void addAll( List<ElementBase> elements )
    {
        for ( ElementBase elem : elements )
        {
            add( elem );
        }
    }

    /**
     * Returns the chain list itself, so changes made through it affect later rewriting and
     * rendering.
     */
    public LinkedList<ElementBase> getAllFilterElements()
    {
        return chainOfElements;
    }
}
