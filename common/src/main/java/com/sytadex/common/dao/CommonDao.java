/*
 * Runs MyBatis mapper statements by id through the shared SqlSessionTemplate. The single-row,
 * count, string and write methods each pass the id and parameter object straight through,
 * differing only in how they convert the result.
 */
package com.sytadex.common.dao;

import com.sytadex.common.util.TAData;

import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.mybatis.spring.SqlSessionTemplate;

/**
 * The one DAO of each part (bean "commonDao"): runs the mapper statement with the given id.
 */
public class CommonDao {

	private final SqlSessionTemplate sqlSession;

	public CommonDao(SqlSessionTemplate sqlSession) {
		this.sqlSession = sqlSession;
	}

	public TAData select(String id) {
		// selectOne fails when the statement returns more than one row.
		return sqlSession.selectOne(id);
	}

	public TAData select(String id, Object params) {
		return sqlSession.selectOne(id, params);
	}

	public List<TAData> selectList(String id, Object params) {
		return sqlSession.selectList(id, params);
	}

	public int selectInt(String id, Object params) {
		// The statement must return a number; no row gives 0 rather than null.
		Number value = sqlSession.selectOne(id, params);
		return value == null ? 0 : value.intValue();
	}

	public String selectString(String id) {
		return selectString(id, null);
	}

	public String selectString(String id, Object params) {
		Object value = sqlSession.selectOne(id, params);
		// Any non-null scalar is turned into text, e.g. 42 becomes "42"; no row stays null.
		return value == null ? null : String.valueOf(value);
	}

	public int insert(String id, Object params) {
		return sqlSession.insert(id, params);
	}

	public int update(String id, Object params) {
		return sqlSession.update(id, params);
	}

	public int delete(String id, Object params) {
		return sqlSession.delete(id, params);
	}

	public BoundSql getQuery(String id, Object params) {
		// Builds the statement's SQL and bound parameters for params without running it.
		return sqlSession.getConfiguration().getMappedStatement(id).getBoundSql(params);
	}
}
