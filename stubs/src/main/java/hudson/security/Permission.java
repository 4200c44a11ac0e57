// Stand-in for Jenkins core's hudson.security.Permission: a named permission.
package hudson.security;

/** A permission, named as "Item.READ". */
public final class Permission {

    private final String name;

    public Permission(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Only the bare name here; Jenkins core's toString adds more.
        return name;
    }
}
