/*
 * Stand-in for the weather service's FTP server (dwddeutschland.server), for the tests and the start.
 * Apache FtpServer does the FTP work on localhost port 21: login only as dwddeutschland.username
 * with dwddeutschland.password, passive mode, binary type, RETR, with the given folder as its root.
 * Its one own command is NLST, which answers as the weather service's server does, with paths
 * "dir/name", the names that slave.getfile retrieves.
 */
package de.peldefen.dwddeutschland;

import java.io.File;
import java.io.IOException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.listing.DirectoryLister;
import org.apache.ftpserver.command.impl.listing.ListArgumentParser;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class dwdserver extends AbstractCommand {

	public static FtpServer starte(String wurzel) throws Exception {
		FtpServerFactory fabrik = new FtpServerFactory();
		ListenerFactory horcher = new ListenerFactory();
		horcher.setServerAddress("localhost");
		horcher.setPort(21);
		fabrik.addListener("default", horcher.createListener());
		CommandFactoryFactory befehle = new CommandFactoryFactory();
		befehle.addCommand("NLST", new dwdserver());
		fabrik.setCommandFactory(befehle.createCommandFactory());
		BaseUser nutzer = new BaseUser();
		nutzer.setName(dwddeutschland.username);
		nutzer.setPassword(dwddeutschland.password);
		nutzer.setHomeDirectory(new File(wurzel).getAbsolutePath());
		fabrik.getUserManager().save(nutzer);
		FtpServer server = fabrik.createServer();
		server.start();
		return server;
	}

	public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request)
			throws IOException, FtpException {
		session.resetState();
		String argument = request.getArgument();
		String pfad = argument.substring(0, argument.lastIndexOf('/') + 1);
		String liste = new DirectoryLister().listFiles(ListArgumentParser.parse(argument),
				session.getFileSystemView(), datei -> pfad + datei.getName() + "\r\n");
		session.write(new DefaultFtpReply(150, "Liste folgt."));
		try {
			session.getDataConnection().openConnection().transferToClient(session.getFtpletSession(), liste);
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			session.getDataConnection().closeDataConnection();
		}
		session.write(new DefaultFtpReply(226, "Liste gesendet."));
	}
}
