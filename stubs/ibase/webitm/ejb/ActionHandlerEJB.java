// Stand-in for the host framework's ActionHandlerEJB, the superclass of action handlers:
// opens JDBC connections from settings and hands out the current user.
package ibase.webitm.ejb;

import ibase.utility.UserInfoBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ActionHandlerEJB
{
	private UserInfoBean userInfo = new UserInfoBean();

	public Connection getConnection() throws SQLException
	{
		return DriverManager.getConnection(
				System.getProperty("db.url", "jdbc:postgresql://localhost:5432/test?stringtype=unspecified"),
				System.getProperty("db.user", "postgres"),
				System.getProperty("db.password", ""));
	}

	public UserInfoBean getUserInfo()
	{
		return userInfo;
	}
}
