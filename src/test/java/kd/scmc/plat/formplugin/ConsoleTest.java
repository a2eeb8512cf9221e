package kd.scmc.plat.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import standin.Console;

class ConsoleTest {
	@Test
	void dataFilesAddToWhatIsLoaded() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Console console = new Console(new PrintStream(out, true, "UTF-8"));
		console.run(new StringReader("data src/test/resources/billinfo/data.json\ndata src/test/resources/partner/data.json\n"
				+ "open sm_salorder pk=201\nset customer 101\n"));
		String printed = out.toString("UTF-8");
		assertTrue(printed.contains("customer = 101") && printed.contains("operator = 41") && !printed.contains("error"), printed);
	}
}
