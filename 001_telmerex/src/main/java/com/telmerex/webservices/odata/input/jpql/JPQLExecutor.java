package com.telmerex.webservices.odata.input.jpql;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.querying.generators.dao.JPAQueryDAO;
import com.telmerex.broker.querying.generators.dao.QueryDAO;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.WrappableDAO;
import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.input.jpql.elements.filter.FilterValue;
import com.telmerex.webservices.odata.input.jpql.syntax.SyntaxChecker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class JPQLExecutor.
 * 
 */
public final class JPQLExecutor {

  /**
   * The Constant LOG.
   */
  private static final Logger LOG = LoggerFactory.getLogger(JPQLExecutor.class);


  private static final Pattern UNDERSCORE_PATTERN = Pattern.compile("_");

  /**
   * The Constant ALIAS.
   */
  private static final String ALIAS = "o";

  /**
   * The Constant AND.
   */
  private static final String AND = " AND ";

  /**
   * The Constant WHERE.
   */
  private static final String WHERE = " WHERE ";

  /**
   * The Constant SELECT.
   */
  private static final String SELECT = "SELECT ";

  /**
   * The Constant FROM.
   */
  private static final String FROM = " FROM ";
  
  /**
   * The Constant TOP.
   */
  private static final String TOP = "$top";
  
  /**
   * The Constant SKIP.
   */
  private static final String SKIP = "$skip";
  
  /**
   * The Constant ORDERBY.
   */
  private static final String ORDERBY = "$orderby";
  
  /**
   * The Constant FILTER.
   */
  private static final String FILTER = "$filter";

  /**
   * Alias numbering starts at 0, so the root entity is "o0". join() increments this, so later
   * params and conditions bind to the most recently joined entity.
   */
  private int aliasCounter = 0;
  private int paramCounter = 0;
  private QueryDAO jpaQueryDAO;
  private final StringBuilder select;
  private final List<String> joinList = new ArrayList<String>();
  private final List<String> parameterList = new ArrayList<String>();
  private final List<String> conditionList = new ArrayList<String>();
  private final Map<String, Object> params = new HashMap<String, Object>();
  private final Class<? extends BaseEntity> persistentClass;
  private String executedHQL;


    /**
   * Instantiates a new jPQL executor.
   * 
   * @param cl
   *          the cl
   */
  private JPQLExecutor(Class<? extends BaseEntity> cl, String typeMapping) {
    this.persistentClass = cl;
    // Built once with the root alias, for example "SELECT o0 FROM com.x.Page o0".
    this.select = new StringBuilder(JPQLExecutor.SELECT).append(getAlias())
        .append(JPQLExecutor.FROM).append(cl.getName()).append(' ').append(getAlias());
    // A storage failure here is only logged, which leaves jpaQueryDAO null. Queries then fail
    // later in getQueryDAO().
    try {
        if(typeMapping!=null){
            final BaseDAO dao = StorageManagerFactory.getDefaultDAO(typeMapping);
            this.jpaQueryDAO = (QueryDAO)StorageManagerFactory.getDAOForStorageId(dao.getStorageId(), StorageTypeMapping.QUERY);
        }else{
            this.jpaQueryDAO = (QueryDAO)StorageManagerFactory.getDefaultDAO(StorageTypeMapping.QUERY);
        }
    } catch (StorageException e) {
        LOG.error("Can not create JPAQueryDAO object", e);
    }
  }

  /**
   * Try to get JPAQueryDAO from wrapped QueryDAO objects
   *
   * @param queryDAO
   *
   * @return  JPAQueryDAO - it can be null
   */
  private JPAQueryDAO getQueryDAO(QueryDAO queryDAO) {

      // Unwraps nested wrappers recursively. Returns null if the innermost DAO is not a
      // JPAQueryDAO.
      if (queryDAO instanceof WrappableDAO) {
           return getQueryDAO((QueryDAO) ((WrappableDAO)queryDAO).getWrapped());
      } else if(queryDAO instanceof JPAQueryDAO) {
          return (JPAQueryDAO)queryDAO;
      }else {
          return null;
      }
  }

    /**
     * Logs the error and throws the exception when there is no JPAQueryDAO available
     *
     * @return
     * @throws JPQLExecutionException
     */
    private QueryDAO getQueryDAO() throws JPQLExecutionException {
        // Null only when DAO lookup failed in the constructor.
        if (jpaQueryDAO == null) {
            LOG.error("JPAQueryDAO has not been instantiated. Probably FS storage type was used.");
            throw new JPQLExecutionException("Unable to retrieve desired results.");
        }

        return jpaQueryDAO;
    }
  
  /**
   * Gets the alias.
   * 
   * @return the alias
   */
  private String getAlias() {
    return JPQLExecutor.ALIAS + aliasCounter;
  }


  /**
   * Gets the instance of JPQLExecutor
   * @param cl
   * @return
   */
  public static JPQLExecutor getExecutor(Class<? extends BaseEntity> cl) {
    return new JPQLExecutor(cl, null);
  }

    /**
     * Gets the instance of JPQLExecutor
     * @param cl
     * @return
     */
    public static JPQLExecutor getExecutor(Class<? extends BaseEntity> cl, String typeMapping) {
        return new JPQLExecutor(cl, typeMapping);
    }

  /**
   * Execute.
   * 
   * @param <T>
   *          the generic type
   * @return the single result or null
   * @throws JPQLExecutionException
   *           the jPQL execution exception
   */
  public <T> T execute() throws JPQLExecutionException {
    try {
        // -1 for both limits matches the "not given" value used by executeList(Map).
        List<T> listResult = getQueryDAO().listQuery(buildSelectPartHQL(), params, -1, -1);
      // Zero results and more than one result both end as null. Storage errors also return null,
      // but a missing DAO still throws.
      if (listResult.size() == 1) {
        return listResult.get(0);
      } else if (!listResult.isEmpty()) {
        throw new StorageException("Expected one result and more found: " + listResult.size());
      }
    } catch (StorageException e) {
        LOG.error("error executing query", e);
        return null;
    }
    return null;
  }

  /**
   * Execute list.
   * 
   * @param <T>
   *          the generic type
   * @param params
   *          the params
   * @return the list
   * @throws JPQLExecutionException
   *           the jPQL execution exception
   */
  public <T> List<T> executeList(Map<String, String> params) throws JPQLExecutionException {
    if (params == null) {
      return executeList();
    } else {
      // -1 marks $top or $skip as not supplied.
      int paramTop = -1, paramSkip = -1;
      
      // A missing or empty $top is ignored. A non-integer value is rejected with a specific error
      // code.
      if(StringUtils.isNotEmpty(params.get(JPQLExecutor.TOP))){
    	  if(!FilterValue.isInteger(params.get(JPQLExecutor.TOP))){
    		  throw new JPQLExecutionException("Filter syntax error. value for top has to be of Integer type.", SyntaxChecker.FilterErrorCode.FILTER_TOP_IS_NOT_INTEGER);    		  
    	  }    	  
    	  paramTop = Integer.valueOf(params.get(JPQLExecutor.TOP));    	  
      }
      if(StringUtils.isNotEmpty(params.get(JPQLExecutor.SKIP))){
    	  if(!FilterValue.isInteger(params.get(JPQLExecutor.SKIP))){
    		  throw new JPQLExecutionException("Filter syntax error. value for skip has to be of Integer type.", SyntaxChecker.FilterErrorCode.FILTER_SKIP_IS_NOT_INTEGER);    		  
    	  }    	  
    	  paramSkip = Integer.valueOf(params.get(JPQLExecutor.SKIP));
      }
      
      return executeList(paramTop, paramSkip, params.get(JPQLExecutor.FILTER), params.get(JPQLExecutor.ORDERBY));
    }
  }

    /**
     * Method returns hql string
     * @param params
     * @return
     */
  public String getHql(Map<String, String> params) throws JPQLExecutionException {
      // A null map yields an empty string, not the base select.
      if (params == null) {
          return "";
      } else {
          return generateHql(params.get(JPQLExecutor.FILTER), params.get(JPQLExecutor.ORDERBY));
      }
    }

    /**
     * Method use for generating Hql string including $filter and $orderby tokens
     * @param filterString
     * @param orderByString
     * @return
     * @throws JPQLExecutionException
     */
    private String generateHql(String filterString, String orderByString) throws JPQLExecutionException {
        // The base select already holds the joins and any WHERE clause built from params and conditions.
        StringBuilder hql = new StringBuilder(this.buildSelectPartHQL());
        if (StringUtils.isNotEmpty(filterString)) {
            JPQLFilterComposer jpqlFilterComposer = new JPQLFilterComposer(this.persistentClass, filterString, getQueryDAO().getDialect());
            SyntaxChecker.checkFilterSyntax(this.persistentClass, jpqlFilterComposer.getAllFilterElements());
            StringBuilder filterHql = jpqlFilterComposer.getHql();
                    if (StringUtils.isNotEmpty(filterHql.toString())) {
                // The base select contains " WHERE " only when parameterList or conditionList is non-empty. In that
                // case the filter is appended with AND, in parentheses so its "or" stays inside it.
                if (hql.toString().contains(JPQLExecutor.WHERE)){
                    hql.append(JPQLExecutor.AND);
                } else {
                    hql.append(JPQLExecutor.WHERE);
                }
                hql.append('(').append(filterHql).append(')');
                // Filter parameters are added to the shared map, so they remain on this executor
                // for later calls.
                this.params.putAll(jpqlFilterComposer.getParameters());
            }
        }

        if (StringUtils.isNotEmpty(orderByString)) {
            JPQLOrderByComposer jpqlOrderByComposer = new JPQLOrderByComposer(this.persistentClass, orderByString);
            SyntaxChecker.checkOrderBySyntax(this.persistentClass, jpqlOrderByComposer.getElements());
            // ORDER BY is appended after the filter so it ends the statement.
            hql.append(jpqlOrderByComposer.getHql());

        }

        return hql.toString();
    }

  /**
   * Execute list.
   * 
   * @param <T>
   *          the generic type
   * @param nrOfResults
   *          the nr of results
   * @param startPosition
   *          the start position
   * @param filterString
   *          the filter string
   * @param orderBy
   *          the order by
   * @return the list
   * @throws JPQLExecutionException
   *           the jPQL execution exception
   */
  private <T> List<T> executeList(int nrOfResults, int startPosition, String filterString,
      String orderBy) throws JPQLExecutionException {
    try {
        // Recorded before the query runs, so it holds the HQL even when execution fails.
        executedHQL = generateHql(filterString, orderBy);
        return getQueryDAO().listQuery(executedHQL, this.params, nrOfResults, startPosition);
    } catch (JPQLExecutionException e) {
        // Rethrown unchanged so the syntax error code reaches the caller instead of being wrapped.
        throw e;
    } catch (Exception e) {
        JPQLExecutor.LOG.error("Can not execute query:", e);
        throw new JPQLExecutionException("can not execute query, check filter expression", e);
    }
  }

  /**
   * Execute list.
   * 
   * @param <T>
   *          the generic type
   * @return the list
   * @throws JPQLExecutionException
   *           the jPQL execution exception
   */
  private <T> List<T> executeList() throws JPQLExecutionException {
    try {
        return getQueryDAO().listQuery(buildSelectPartHQL(), this.params, -1, -1);
    } catch (Exception e) {
        JPQLExecutor.LOG.error("Can not execute query:", e);
        throw new JPQLExecutionException("can not execute query, check filter expression", e);
    }
  }

  /**
   * Adds the param.
   * 
   * @param paramName
   *          the param name
   * @param paramValue
   *          the param value
   * @return the jPQL executor
   */
  public JPQLExecutor addParam(String paramName, Serializable paramValue) {
    // For example, "item.id" becomes param "item_id0" and clause "o0.item.id=:item_id0". Note that
    // any underscore in the name also turns into a dot in the path.
    paramName = replaceAllInvalidCharacters(paramName);
    // The counter suffix keeps names unique when the same property is added more than once.
    String param = paramName + (paramCounter++);
    this.parameterList.add(this.getAlias() + '.'
        + UNDERSCORE_PATTERN.matcher(paramName).replaceAll("\\.") + "=:" + param);
    this.params.put(param, paramValue);
    return this;
  }

    public String replaceAllInvalidCharacters(String paramName) {
        // Only '.' is replaced.
        char[] invalidChars = {'.'};
        char safeChar = '_';
        for (char c : invalidChars) {
            paramName = paramName.replace(c, safeChar);
        }
        return paramName;
    }

    /**
   * Join.
   * 
   * @param cl
   *          the cl
   * @param previousColumns
   *          the previous columns
   * @param ownColumns
   *          the own columns
   * @return the jPQL executor
   */
  public JPQLExecutor join(Class<? extends BaseEntity> cl, String[] previousColumns,
      String[] ownColumns) {
    // Null or mismatched column arrays make the join a no-op, and the alias is not advanced.
    if (previousColumns != null && ownColumns != null && previousColumns.length == ownColumns.length) {
      // The previous alias is captured before incrementing so each pair links old to new, for
      // example "o0.a=o1.b".
      String previousAlias = this.getAlias();
      this.aliasCounter++;
      // Comma-separated entity, so the join is expressed only through the WHERE equalities.
      this.joinList.add(", " + cl.getName() + ' ' + this.getAlias());
      for (int i = 0; i < previousColumns.length; i++) {
        this.parameterList.add(previousAlias + '.' + previousColumns[i] + '=' + this.getAlias()
            + '.' + ownColumns[i]);
      }
    }
    return this;
  }
  
	public JPQLExecutor addCondition(String operand1, OPERATOR operator, String operand2){
		// Both operands refer to the current alias.
		this.conditionList.add(this.getAlias() + '.' + operand1 + operator.toString() + this.getAlias() + '.' + operand2);
		return this;
	}
	
	public JPQLExecutor addCondition(String operand, OPERATOR operator, int value){
		this.conditionList.add(this.getAlias() + '.' + operand + operator.toString() + value);
		return this;
	}
	
  /**
   * Select part hql.
   * 
   * @return the hql string
   */
  private String buildSelectPartHQL() {
    StringBuilder hql = new StringBuilder(this.select);
    for (String join : this.joinList) {
      hql.append(join);
    }
    // Params, join equalities and conditions share one WHERE clause, written when any of them
    // exists.
    if (!this.parameterList.isEmpty() || !this.conditionList.isEmpty()) {
      hql.append(JPQLExecutor.WHERE);
      Iterator<String> iter = this.parameterList.iterator();
      while (iter.hasNext()) {
        hql.append(iter.next());
        if (iter.hasNext()) {
          hql.append(JPQLExecutor.AND);
        }
      }
      if(!this.parameterList.isEmpty() && !this.conditionList.isEmpty()){
    	  hql.append(JPQLExecutor.AND);
      }
      Iterator<String> iterConditions = this.conditionList.iterator();
      while (iterConditions.hasNext()) {
    	  hql.append(iterConditions.next());
    	  if (iterConditions.hasNext()) {
        	  hql.append(JPQLExecutor.AND);
          }
      }
    }
    return hql.toString();
  }
  
  public enum OPERATOR{
		/**
		 * Operator strings include surrounding spaces, so callers concatenate them directly.
		 */
		GREATER(" > "), LESS(" < "), EQUAL(" = "), LESS_OR_EQUAL(" <= "), GREATER_OR_EQUAL(" >= ");
				
		private final String strOperator;

		OPERATOR(String strOperator) {
			this.strOperator = strOperator;
		}
		
		@Override
		public String toString() {
			return this.strOperator;
		}
	}

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Shows only the base select, without $filter or $orderby.
    return buildSelectPartHQL();
  }

  /**
   * Null until executeList has run with a non-null parameter map.
   */
  public String getExecutedHQL() {
      return executedHQL;
  }
}
