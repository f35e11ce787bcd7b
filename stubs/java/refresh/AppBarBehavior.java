// Stand-in for SmartRefreshLayout 1.x's RefreshLayout type (under the short name the app imports),
// as handed to footer creators.
package refresh;

public interface AppBarBehavior {
}
