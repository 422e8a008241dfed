// Stand-in for the host framework's ITMDBAccessEJB: turns a message code into the
// XML string that an action returns, reading its type and text from the messages table.
package ibase.webitm.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ITMDBAccessEJB
{
	public String getErrorString(String fieldName, String msgNo, String userId, String transInfo, Connection conn) throws SQLException
	{
		String type = "";
		String text = "";
		try (PreparedStatement pstmt = conn.prepareStatement("select msg_type, msg_str from messages where msg_no = ?"))
		{
			pstmt.setString(1, msgNo);
			try (ResultSet rs = pstmt.executeQuery())
			{
				if (rs.next())
				{
					type = rs.getString("msg_type");
					text = rs.getString("msg_str");
				}
			}
		}
		return "<Root><Errors><error id=\"" + msgNo + "\" type=\"" + type + "\"><message><![CDATA[" + text
				+ "]]></message></error></Errors></Root>";
	}
}
