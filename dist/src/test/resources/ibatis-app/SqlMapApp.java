/*
 * Answers each stdin line by running statement q in its own SqlMapSession and printing RESULT with
 * the value or ERROR with the exception.
 */
import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibatis.sqlmap.client.SqlMapSession;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Builds a SqlMapClient from sqlMapConfig.xml, then runs statement "q" in a new session per input line. */
public class SqlMapApp {
    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        SqlMapClient client = null;
        while (in.readLine() != null) {
            try {
                // The client is built on the first line; if building throws, client stays null, so
                // the next line builds it again from the current sqlMapConfig.xml.
                if (client == null) {
                    client = SqlMapClientBuilder.buildSqlMapClient(Resources.getResourceAsReader("sqlMapConfig.xml"));
                }
                // A new session per line, closed in finally even when the query fails.
                SqlMapSession session = client.openSession();
                try {
                    System.out.println("RESULT " + session.queryForObject("q"));
                } finally {
                    session.close();
                }
            } catch (Exception e) {
                System.out.println("ERROR " + e);
            }
        }
    }
}
