// Stand-in for the platform's TimeService: the clock a FilterBuilder would read for date
// variables in a filter. The module's filters hold none, so it has no members.
package kd.bos.service;

public class TimeService {
}
