// Stand-in for the host framework's UserInfoBean, the logged-in user's session data:
// the handler only passes it along, so it holds nothing.
package ibase.utility;

public class UserInfoBean
{
}
