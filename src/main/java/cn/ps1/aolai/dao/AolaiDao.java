package cn.ps1.aolai.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AolaiDao {

	/**
	 * 新建表
	 * @param inTable in-params
	 */
	void create(Map<String, String> inTable);

	/**
	 * 删除表
	 * @param inTable in-params
	 */
	void drop(Map<String, String> inTable);

	/**
	 * 修改表字段
	 * @param inMap in-params
	 */
	@Deprecated
	void alter(Map<String, String> inMap);

	/**
	 * 查询用
	 * @param sql "select 字段 from 表名 order by 排序字段"
	 * @return 键值集数组
	 */
	@Deprecated
	List<Map<String, String>> query(@Param("sql") String sql);

	@Deprecated
	List<Map<String, String>> getActionRole(Map<String, Object> inTable);

	/**
	 * 新增一条记录
	 * @param map	表及字段映射
	 * @param data	记录内容
	 * @return 返回记录数
	 */
	int addOne(@Param("map") Map<String, String> map, @Param("data") Map<String, Object> data);

	/**
	 * Inserts every element of list in one statement; map carries the table and column mapping,
	 * data the values shared by every row.
	 */
	int batchAdd(@Param("map") Map<String, String> map, @Param("data") Map<String, Object> data,
    		@Param("list") List<Map<String, Object>> list);

	/**
	 * 按条件删除记录
	 * @param map	表及字段映射
	 * @param cond	conditions
	 */
	int delete(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);

	@Deprecated
	List<Map<String, String>> getMenuRole(Map<String, Object> inTable);

	/**
	 * values holds the columns to set and cond the row filter; an empty cond is passed through to
	 * the mapped statement unchanged.
	 */
	int update(@Param("map") Map<String, String> map, @Param("values") Map<String, Object> values,
			@Param("cond") Map<String, Object> cond);

	/**
	 * Rows come back as string maps keyed by the mapped field names.
	 */
	List<Map<String, String>> findList(@Param("map") Map<String, String> map,
			@Param("cond") Map<String, Object> cond);

	/**
	 * Intended for a single-row match; how several matching rows are handled is left to the mapped
	 * statement.
	 */
	Map<String, String> findOne(@Param("map") Map<String, String> map,
			@Param("cond") Map<String, Object> cond);

	int countRows(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);

	List<Map<String, String>> getMetaTable();

	/**
	 * cond is an array of names, not a key-value map like the other finders.
	 */
	List<Map<String, String>> getMetaInfo(@Param("map") Map<String, String> map,
			@Param("cond") String[] cond);

	int getMaxCode(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);
}
