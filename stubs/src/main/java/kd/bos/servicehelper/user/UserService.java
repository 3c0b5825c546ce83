// Stand-in for the platform's UserService: the user source a FilterBuilder would read for user
// variables in a filter. The module's filters hold none, so it has no members.
package kd.bos.servicehelper.user;

public class UserService {
}
