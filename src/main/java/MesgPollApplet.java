/*
 * Polls a status page on the applet's own server and keeps two counts, reminders and inbox
 * documents, which callers read through the getters. init builds the status address from the
 * codebase, an optional context name and the SocketTimeOut parameter, then starts a background
 * thread that runs run. Each pass of run rebuilds the address with the current client date, loads
 * the reply into the shared props through sendRequest, parses remCount and inboxCount, and sleeps.
 * The setters and setClientDate let outside code change the counts or the date sent on the next
 * pass.
 */
import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class MesgPollApplet extends Applet implements Runnable
{
	Properties props = new Properties();
	URL appletUrl;
	Thread th = null;
	/**
	 * Holds -1 until a poll or setNewAlarms stores a parsed count.
	 */
	int intRemCount = -1;
	int inboxCount = -1;
	String clientDate = "";
	String odcontextname = "";
	/**
	 * Milliseconds slept between polls, kept as text and parsed on each pass; 900000 is fifteen
	 * minutes.
	 */
	String sockettimeout = "900000";

	//Prepare connection using the code url
	public void init()
	{
		showStatus(" Applet Loaded for OmniDocs Web: ");
		setLayout(null);
		URL url =getCodeBase();
		String statusUrl = "";
		sockettimeout = getParameter("SocketTimeOut");
		if(sockettimeout == null || sockettimeout.equalsIgnoreCase("") || sockettimeout.equalsIgnoreCase("null"))
			sockettimeout = "900000";
		odcontextname = getParameter("odcontextname");
		// A non-empty name gains a leading slash so it fits between the host and the path;
		// otherwise the path starts at the root.
		if (odcontextname != null && !odcontextname.equals(""))
			odcontextname = "/" + odcontextname;
		else
			odcontextname = "";
		// getPort returns -1 when the codebase has no explicit port, so the port segment is left
		// out.
		if(url.getPort() != -1){
			statusUrl = url.getProtocol()+"://"+url.getHost()+":"+url.getPort()+odcontextname+"/doccab/statusforapplet.jsp?ClientDate="+ clientDate;

		}
		else{
			statusUrl = url.getProtocol()+"://"+url.getHost()+odcontextname+"/doccab/statusforapplet.jsp?ClientDate="+ clientDate;

		}
		try
		{
			appletUrl = new URL(statusUrl);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Because th is set here, start() finds it non-null and does not launch a second poller.
		th = new Thread(this);
		th.start();
	}

	//Function that calls run
	public void start()
	{
		if(th == null)
		{
			th = new Thread(this);
			th.start();
		}
	}

	public void stop()
	{
		th.stop();
		th = null;
	}

	//Kill thread
	public void destroy()
	{
		if(th != null)
		{
			th.stop();
			th = null;
		}
	}

	//Get Number of alarms
	public int getNewAlarms()
	{
		return intRemCount;
	}

	//set Number of alarms
	public void setNewAlarms(String remCount)
	{
		try
		{
			// A non-numeric string throws here and leaves the previous count unchanged.
			intRemCount = (Integer.parseInt(remCount));
		}
		catch(Exception ex)
		{
			System.out.println("Reminder Count could not be set"+ex.getMessage());
		}
	}

	//Get inbox Doc Count
	public int getInboxDocCount()
	{
		return inboxCount;
	}

	//set Inbox Doc Count
	public void setInboxDocCount(String inboxCount_)
	{
		try
		{
			inboxCount = (Integer.parseInt(inboxCount_));
		}
		catch(Exception ex)
		{
			System.out.println("inbox Count could not be set"+ex.getMessage());
		}
	}

	public void sendRequest(URL wurl, Properties props)
	{
		try
		{
			URLConnection wc = wurl.openConnection();
			wc.connect();
			try (InputStream input = wc.getInputStream())
			{
				// Only this answer's keys count, so one that lacks a count ends the polling.
				props.clear();
				props.load(input);
			}
		}
		catch(IOException ex)
		{
			System.out.println("In this Exception");
			ex.printStackTrace();
			System.out.println("In Send Request "+ex.getMessage());
			//ignore: a failed request keeps the counts as they are, and polling goes on
			props.setProperty("remCount", "" + intRemCount);
			// Writing the current values back lets run parse them as if the server had answered.
			props.setProperty("inboxCount", "" + inboxCount);
		}
	}

	//Applet run method checks for messages every sockettimeout milliseconds (15 minutes by default)
	public void run()
	{
		try
		{
			while (true)
			{
				// Rebuilt on every pass so that a date given through setClientDate reaches the
				// next request.
				URL url =getCodeBase();
				String statusUrl = "";
				if(url.getPort() != -1){
					statusUrl = url.getProtocol()+"://"+url.getHost()+":"+url.getPort()+odcontextname+"/doccab/statusforapplet.jsp?ClientDate="+ clientDate;
				}
				else{
					statusUrl = url.getProtocol()+"://"+url.getHost()+odcontextname+"/doccab/statusforapplet.jsp?ClientDate="+ clientDate;
				}
				try
				{
					appletUrl = new URL(statusUrl);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				sendRequest(appletUrl, props);
				// A missing key makes getProperty return null, so trim throws and the loop ends.
				intRemCount = (Integer.parseInt((props.getProperty("remCount")).trim()));
				inboxCount = (Integer.parseInt((props.getProperty("inboxCount")).trim()));
				System.out.println("sockettimeout ="+sockettimeout);
				// A non-numeric timeout throws on the first pass and stops polling.
				Thread.sleep( Long.parseLong(sockettimeout));
			}
		}catch(Exception e)
		{
			
			e.printStackTrace();

			// Any exception ends the thread for good; the counts keep their last values.
			showStatus("EXCEPTION OCCURED: "+e.getMessage());

		}

	}

	public void setClientDate(String date) {
		this.clientDate = date;
	}
}
