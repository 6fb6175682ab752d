/*
 * Accepts TCP connections on a fixed port and hands each one to its own Session running on a new
 * thread, keeping the live sessions in a shared list. The accept loop in run blocks until accept
 * fails. Sessions call removeClient when their connection ends, and both paths lock the list
 * itself. Deterministic mode is set from the command line before run starts, so it applies to
 * every session created afterwards.
 */
package renbefen.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Construct a server for realtime plan generation.
 */
public class Server implements Runnable
{

	protected ServerSocket serverSocket = null;
	protected LinkedList<Session> clients = null;
	
	protected int idsCount;

	protected final int port = 12123;
	protected boolean determinist;

	public Server() throws Exception {
		try {
			// If the port cannot be bound, the process exits with status 1.
			serverSocket = new ServerSocket(port);
		} catch (IOException ex) {
			System.err.println("Connection failed on port " + port);
			System.exit(1);
		}

		clients = new LinkedList<Session>();
		idsCount = 1000;
		determinist = false;

	}

	@Override
	public final void run () {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				Session client;
				try {
					if (determinist) {
						client = new Session(this, socket, true);
					}else{
						client = new Session(this, socket);
					}
					// Locked because sessions remove themselves from their own threads while this
					// thread adds.
					synchronized (clients) {
						clients.add(client);
					}
					Thread thread = new Thread(client);
					thread.start();

					System.out.println("\u001B[36m"+"New client: " + client.toString()+"\u001B[0m");
				} catch (Exception e) {
					// A failure while creating one session is printed and the loop keeps
					// accepting; only an IOException from accept ends it.
					e.printStackTrace();
				}
			}
		} catch (IOException ex) {
			Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Called from a session's own thread when its connection ends.
	 */
	public void removeClient(Session client) {
		synchronized (clients) {
			clients.remove(client);
		}
		System.out.println("\u001B[36m"+"Client disconnected: " + client.toString()+"\u001B[0m");
	}

	public static void main(String[] args) throws Exception {
		System.out.println("\u001B[0;1m"+"---------------------------------");
		System.out.println("*** Launching Renbefen Server ***");
		System.out.println("---------------------------------"+"\u001B[0m");

		Server server = new Server();

        // Only the first argument is checked; "-d" makes new sessions cut Bayesian network
        // sampling to one sample.
        if ( args.length >= 1 && args[0].equals("-d")) {
            server.determinist = true;
			System.out.println("<Determinist>");
    	}
		
		server.run();

	}

}
