/*
 * Exercises the DAO on a real table that each test creates fresh and drops afterwards, so tests
 * share no rows. Callers pass a field map: its "table" key names the table, and its other keys map
 * field names to columns. Data and conditions then use the field names.
 */
package cn.ps1.aolai.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.ps1.example.ExampleApplication;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;

/**
 * AolaiDao as Spring makes it, on the MariaDB that .ci/run starts.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = WebEnvironment.DEFINED_PORT)
class AolaiDaoTest {

	static final String TABLE = "test_user";
	static final Map<String, String> MAP = Map.of("table", TABLE, "userId", "user_id",
			"userName", "user_name", "code", "user_code", "deptId", "dept_id");

	@Autowired
	private AolaiDao dao;

	@BeforeEach
	void create() {
		dao.create(Map.of("table", TABLE, "userId", "user_id VARCHAR(32) PRIMARY KEY",
				"userName", "user_name VARCHAR(64)", "code", "user_code INT", "deptId", "dept_id VARCHAR(16)"));
	}

	@AfterEach
	void drop() {
		dao.drop(Map.of("table", TABLE));
	}

	@Test
	void addFindUpdateDelete() {
		assertEquals(1, dao.addOne(MAP, Map.of("userId", "u1", "userName", "张三", "code", 1, "deptId", "d1")));
		// The shared map adds deptId d2 to both rows, and the second row lists its keys in another
		// order, yet both rows insert.
		assertEquals(2, dao.batchAdd(MAP, Map.of("deptId", "d2"), List.of(
				Map.of("userId", "u2", "userName", "李四", "code", 2),
				Map.of("code", 3, "userName", "王五", "userId", "u3"))));

		// Values read back come as strings: code 2 returns "2".
		assertEquals(Map.of("userId", "u2", "userName", "李四", "code", "2", "deptId", "d2"),
				dao.findOne(MAP, Map.of("userId", "u2")));
		// Several conditions combine: code 3 together with dept d2 matches only u3.
		assertEquals(Map.of("userId", "u3", "userName", "王五", "code", "3", "deptId", "d2"),
				dao.findOne(MAP, Map.of("code", 3, "deptId", "d2")));
		assertEquals(2, dao.findList(MAP, Map.of("deptId", "d2")).size());
		assertEquals(3, dao.countRows(MAP, Map.of()));

		assertEquals(1, dao.update(MAP, Map.of("userName", "赵六", "code", 9), Map.of("userId", "u3")));
		assertEquals("赵六", dao.findOne(MAP, Map.of("userId", "u3")).get("userName"));
		// An empty condition map updates all three rows.
		assertEquals(3, dao.update(MAP, Map.of("deptId", "d3"), Map.of()));

		assertEquals(1, dao.delete(MAP, Map.of("userId", "u1")));
		assertEquals(List.of(), dao.findList(MAP, Map.of("userId", "u1")));
		// After u1 is deleted, the two remaining rows both carry d3 from the earlier update.
		assertEquals(2, dao.countRows(MAP, Map.of("deptId", "d3")));
	}

	@Test
	void metadataAndMaxCode() {
		assertTrue(dao.getMetaTable().contains(Map.of("table", TABLE)));
		// Comparing as sets ignores the order the columns come back in. The names passed here are
		// column names, not field names.
		assertEquals(Set.of(Map.of("name", "user_id", "type", "varchar(32)"), Map.of("name", "user_code", "type", "int(11)")),
				Set.copyOf(dao.getMetaInfo(MAP, new String[] { "user_code", "user_id" })));
		// An empty name array returns all four columns.
		assertEquals(4, dao.getMetaInfo(MAP, new String[0]).size());
		dao.alter(Map.of("table", TABLE, "userName", "user_name VARCHAR(128)"));
		assertEquals("varchar(128)", dao.getMetaInfo(MAP, new String[] { "user_name" }).get(0).get("type"));

		// An empty table gives 0. With codes 7 in d1 and 12 in d2, the d1 filter gives 7 and no
		// filter gives 12.
		assertEquals(0, dao.getMaxCode(MAP, Map.of()));
		dao.addOne(MAP, Map.of("userId", "u1", "code", 7, "deptId", "d1"));
		dao.addOne(MAP, Map.of("userId", "u2", "code", 12, "deptId", "d2"));
		assertEquals(7, dao.getMaxCode(MAP, Map.of("deptId", "d1")));
		assertEquals(12, dao.getMaxCode(MAP, Map.of()));
		assertEquals(1, dao.query("SELECT * FROM " + TABLE + " WHERE user_code > 10").size());
		// getActionRole takes raw column names such as dept_id rather than field names.
		assertEquals("u1", dao.getActionRole(Map.of("table", TABLE, "dept_id", "d1")).get(0).get("user_id"));
	}
}
