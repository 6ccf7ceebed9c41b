/*
 * Builds the Spring context from beans.xml once and takes its sqlMapClient bean. It answers each
 * stdin line by running statement q and printing RESULT with the value or ERROR with the
 * exception, and closes the context when stdin ends.
 */
import com.ibatis.sqlmap.client.SqlMapClient;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Gets the SqlMapClient of beans.xml, then runs statement "q" per input line. */
public class SpringApp {
    public static void main(String[] args) throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("beans.xml");
        SqlMapClient client = (SqlMapClient) context.getBean("sqlMapClient");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The line's text is ignored; each line only triggers one query.
        while (in.readLine() != null) {
            try {
                System.out.println("RESULT " + client.queryForObject("q"));
            } catch (Exception e) {
                System.out.println("ERROR " + e);
            }
        }
        context.close();
    }
}
