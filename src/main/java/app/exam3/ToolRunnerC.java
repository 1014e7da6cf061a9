/*
 * Runs the command built by SheetConfig.buildCommand as a child process and returns its exit code
 * as text. main calls load on the configuration first and ignores the returned code.
 */
package app.exam3;

import com.midanix.base.exception.InfrastructureException;
import com.zaxxer.nuprocess.NuProcessBuilder;

import app.exam2.ProcessOutputHandler;

import java.util.List;

public class ToolRunnerC {
	public String runCommand(final List<String> command) {
		synchronized (this) {
			int exitCode;
			try {
				NuProcessBuilder nu = new NuProcessBuilder(command);
				ProcessOutputHandler handler = new ProcessOutputHandler();
				nu.setProcessListener(handler);
				nu.start();
				handler.awaitExit();
				exitCode = handler.getExitCode();
				// Stderr output is printed only; it never makes the call fail, and a nonzero exit
				// code is returned, not thrown.
				if (!handler.getStderr().isEmpty()) {
					System.err.println(handler.getStderr());
				}
			} 
			catch (Exception ex) {
				throw new InfrastructureException(ex);
			}
			return String.valueOf(exitCode);
		}
	}
	public String runCommand(final SheetConfig start) {
		return runCommand(start.buildCommand());
	}
	public static void main(final String[] args) {
		SheetConfig params = new SheetConfig();
		params.load();
		new ToolRunnerC().runCommand(params);
	}
}
