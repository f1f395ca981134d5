// Stand-in for butterknife.Unbinder (ButterKnife 10, an AAR): only the members this app calls.
package butterknife;

public interface Unbinder {
}
