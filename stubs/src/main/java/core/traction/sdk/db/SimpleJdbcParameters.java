// Stand-in for the host server's SDK: JDBC parameters read from properties (driver, url, user or username, password).
package core.traction.sdk.db;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.db.JdbcParameters;
import com.bralatix.sdk.db.JdbcType;
import com.bralatix.sdk.props.GetProperty;

public final class SimpleJdbcParameters implements JdbcParameters {

    private final String url;
    private final String user;
    private final String password;

    private SimpleJdbcParameters(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /** The parameters, with the driver class loaded when one is named; null when there is no url. */
    public static SimpleJdbcParameters loadInstanceForDriver(GetProperty props) {
        String url = props.getProperty("url");
        if (url == null || url.isBlank()) {
            return null;
        }
        String driver = props.getProperty("driver");
        if (driver != null && !driver.isBlank()) {
            try {
                Class.forName(driver.trim());
            } catch (ClassNotFoundException e) {
                throw new ConfigurationException("No JDBC driver " + driver, e);
            }
        }
        String user = props.getProperty("user") != null ? props.getProperty("user") : props.getProperty("username");
        return new SimpleJdbcParameters(url.trim(), user, props.getProperty("password"));
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public JdbcType getType() {
        return JdbcType.STANDARD;
    }

    @Override
    public String toString() {
        return url + " as " + user;
    }
}
