/*
 * Stand-in for the maker's com.fs.bean.misc.DBContent (not served):
 * a piece of content that writes itself to a database connection.
 */
package com.fs.bean.misc;

import java.sql.Connection;
import java.sql.SQLException;

public interface DBContent {
	int execute(Connection connection) throws SQLException;
}
