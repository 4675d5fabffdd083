/*
 * Immutable holder for the profile fields that UserController reads from a login token's claims.
 * EmptyUser gives a placeholder with id -1, empty strings and no admin rights.
 */
package mp3tag.user;

public class UserData {
    private final int id;
    private final String eMail;
    private final String name;
    private final String username;
    private final boolean isAdmin;


    public UserData(int id, String eMail, String name, String username, boolean isAdmin) {
        this.id = id;
        this.eMail = eMail;
        this.name = name;
        this.username = username;
        this.isAdmin = isAdmin;
    }

    /**
     * Placeholder with no real identity; the id -1 marks it as absent.
     */
    public static UserData EmptyUser() {
        return new UserData(-1, "", "", "", false);
    }

    public int getId() {
        return id;
    }

    public String geteMail() {
        return eMail;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public boolean isAdmin() {
        return isAdmin;
    }
}
