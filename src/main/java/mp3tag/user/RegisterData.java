package mp3tag.user;

/**
 * The data a user enters to register
 */
public class RegisterData {
    private final String name;
    private final String username;
    private final String email;
    private final String password;
    private final String passwordConfirm;
    private final boolean sendEmails;

    public RegisterData(String name, String username, String email, String password, String passwordConfirm,
                        boolean sendEmails) {
        this.name = name;
        this.username = username;
        this.email = email;
        this.password = password;
        this.passwordConfirm = passwordConfirm;
        this.sendEmails = sendEmails;
    }

    /**
     * @return the full name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the user name
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return the e-mail address
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return the repeated password
     */
    public String getPasswordConfirm() {
        return passwordConfirm;
    }

    /**
     * @return true if the user wants to receive e-mails
     */
    public boolean isSendEmails() {
        return sendEmails;
    }

    @Override
    public String toString() {
        return "RegisterData{" +
                "name='" + name + '\'' +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", sendEmails=" + sendEmails +
                '}';
    }
}
