/*
 * Runs a small line-based TCP server for native code. _start binds the socket and launches a
 * producer thread that accepts connections and a consumer thread that reads each connection line
 * by line. The consumer passes every non-empty line, with the native pointer, to
 * nativeHandleRequest, and replies go back through _sendResponse. The two threads meet at a
 * SynchronousQueue, so an accepted socket is handed over directly and only when the consumer is
 * free, one connection at a time. Both threads loop while isRunning, and _stop ends them by
 * clearing their references and closing the server socket.
 */
package tv.milevex.youiengine.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class CYISocketServer extends ServerSocket
{

	/**
	 * This queue holds no elements: an offer succeeds only while the consumer is waiting in poll,
	 * so a new socket waits in the producer until the previous connection has been read to its
	 * end.
	 */
	private SynchronousQueue<Socket> mSocketQueue = new SynchronousQueue<Socket>();

	private volatile ConnectionProducerThread mProducer = null;
	private volatile ConnectionConsumerThread mConsumer = null;

	private int m_nPort = 0;
	private long m_pNativePointer;

	public SynchronousQueue<Socket> getSocketQueue()
	{
		return mSocketQueue;
	}

	public void handleRequest(Socket socket, String request)
	{
		// An empty line, or a line arriving after _stop, closes the connection instead of reaching
		// native code.
		if (!this.isRunning() || request.isEmpty() == true)
		{

			try
			{
				socket.close();
			}
			catch (IOException exception) { }

		}
		else
		{
			nativeHandleRequest(m_pNativePointer, socket, request);
		}
	}

	public boolean isRunning()
	{
		// The two thread references double as the shared running flag; because they are volatile,
		// the worker threads see _stop clearing them.
		return (mProducer != null) && (mConsumer != null);
	}

	//*************************//
	//       Native Calls      //
	//*************************//

	public native void nativeHandleRequest(long cppSocketServer, Object socket, String request);

	//*************************//
	//   Basic Implementation  //
	//*************************//

	public CYISocketServer(long cppSocketServer, int nPort) throws IOException
	{
		m_nPort = nPort;
		m_pNativePointer = cppSocketServer;
	}

	public void _sendResponse(Socket socket, byte[] response) throws IOException
	{
		OutputStream os = socket.getOutputStream();
		os.write(response);
		os.flush();
	}

	public void _sendResponse(Socket socket, String response) throws IOException
	{
		// Encodes as US-ASCII, so characters outside that set are written as '?' bytes.
		this._sendResponse(socket, response.getBytes("US-ASCII"));
	}

	public void _start() throws IOException
	{
		this.setReuseAddress(true);
		// setReuseAddress must come before bind to take effect; a port of 0 binds an ephemeral
		// port.
		this.bind(new InetSocketAddress(m_nPort));

		if(!isRunning())
		{
			mProducer = new ConnectionProducerThread(this);
			mConsumer = new ConnectionConsumerThread(this);

			mProducer.start();
			mConsumer.start();
		}
	}

	public void _stop()
	{

		if(isRunning())
		{
			// Clearing these makes isRunning false, and each thread notices at its next loop
			// check; the close below unblocks a producer waiting in accept.
			mProducer = null;
			mConsumer = null;
		}

		try
		{
			this.close();
		}
		catch (IOException exception) { }

	}

	//*************************//
	//    Base Thread Class    //
	//*************************//

	private abstract class SocketServerThread extends Thread
	{
		protected CYISocketServer mServer;

		private boolean m_bRunning;

		public SocketServerThread(CYISocketServer server)
		{
			m_bRunning = true;
			mServer = server;
		}

	}

	//*************************//
	//  Consumer Thread Class  //
	//*************************//

	private class ConnectionConsumerThread extends SocketServerThread
	{
		ConnectionConsumerThread(CYISocketServer server)
		{
			super(server);
		}

		private Socket getConnection()
		{
			Socket connection = null;

			try
			{
				// Waits at most a minute, so after a stop this thread can stay alive up to that
				// long before run sees isRunning as false.
				connection = mServer.getSocketQueue().poll(1, TimeUnit.MINUTES);
			}
			catch (InterruptedException exception) { }

			// A socket received just as the server stops is closed rather than served.
			if (!mServer.isRunning() && connection != null)
			{
				try
				{
					connection.close();
				}
				catch (IOException exception) { }

				connection = null;
			}

			return connection;
		}

		private void handleRequests(Socket connection)
		{
			BufferedReader in = null;
			try
			{
				in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String request = null;
				do
				{
					// readLine strips the line terminator and returns null at end of stream, which
					// ends the loop; an IOException ends it as well.
					request = in.readLine();
					if (request != null)
					{
						mServer.handleRequest(connection, request);
					}
				} while (request != null);
			}
			catch (IOException exception) { }

			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException exception) { }
			}
		}

		public void run()
		{
			Socket connection = null;

			while (mServer.isRunning())
			{
				connection = this.getConnection();
				if (connection != null)
				{
					this.handleRequests(connection);
				}
			}

			if (connection != null)
			{

				try
				{
					connection.close();
				}
				catch (IOException exception) { }

			}
		}

	}

	//*************************//
	// Producer Thread Class   //
	//*************************//

	private class ConnectionProducerThread extends SocketServerThread
	{

		ConnectionProducerThread(CYISocketServer server)
		{
			super(server);
		}

		private Socket getConnection()
		{
			Socket connection = null;
			try
			{
				// accept blocks; when _stop closes the server socket it throws, and the null
				// result sends run back to its isRunning check.
				connection = mServer.accept();
			}
			catch (IOException exception) { }

			return connection;
		}

		private void putConnectionInQueue(Socket connection)
		{
			boolean bPushed = false;
			// Retries until the consumer takes the socket or the server stops; after a stop the
			// socket was never handed over, so it is closed below.
			while (!bPushed && mServer.isRunning())
			{
				try
				{
					// Waits a second at a time, so that a stop is seen while no consumer takes it.
					bPushed = mServer.getSocketQueue().offer(connection, 1, TimeUnit.SECONDS);
				}
				catch (InterruptedException exception) { }
			}

			if (!mServer.isRunning())
			{
				try
				{
					connection.close();
				}
				catch (IOException exception) { }
			}
		}


		public void run()
		{
			Socket connection = null;
			while (mServer.isRunning())
			{
				connection = this.getConnection();

				if (connection != null)
				{
					this.putConnectionInQueue(connection);
				}
			}
		}

	}

}
