package obnotia.administration.editors.extensions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SimpleSMTPMailSender
{
  private int smtpPort;
  {
    smtpPort = 25;
  }

  InetAddress mailHost;
  InetAddress localhost;
  BufferedReader in;
  PrintWriter out;

  /**
   * Both host lookups happen here, so an unknown host fails at construction rather than at send.
   */
  public SimpleSMTPMailSender(String smtpHost, int port) throws UnknownHostException
  {
    smtpPort = port;

    mailHost = InetAddress.getByName(smtpHost);
    localhost = InetAddress.getLocalHost();
  }

  /**
   * Server replies are read but never checked, so true only means the commands were written, not
   * that the mail was accepted.
   */
  public boolean send(String messageSource, String from, String to) throws IOException
  {
    // establish our connection
    Socket smtpPipe = new Socket(mailHost, smtpPort);
    
    // A socket constructor never returns null; connection failures arrive as IOException instead.
    if (smtpPipe == null)
    {
      return false;
    }
    InputStream socketIn = smtpPipe.getInputStream();
    OutputStream socketOut = smtpPipe.getOutputStream();
    in = new BufferedReader(new InputStreamReader(socketIn));
    // Each line ends with CRLF, as SMTP needs, and is flushed out before its reply is read.
    out = new PrintWriter(new OutputStreamWriter(socketOut), true) {
      public void println() { print("\r\n"); flush(); }
    };
    if (socketIn != null && socketOut != null)
    {
      // read what they are saying
      in.readLine();

      // introduce ourselves
      out.println("HELO " + localhost.getHostName());
      in.readLine();

      // now have source's email address
      out.println("MAIL From:<" + from + ">");
      in.readLine();

      // now have e-mail address to send to
      out.println("RCPT TO:<" + to + ">");
      in.readLine();

      // now ready to send source
      out.println("DATA");

      // send source, a line that starts with a dot getting a second one
      out.print((messageSource.startsWith(".") ? "." : "") + messageSource.replace("\n.", "\n.."));

      // finish with "." on a line by itself
      if (!messageSource.endsWith("\r\n")) out.println();
      out.println(".");
      // the reply to DATA, then the one to the end of the message
      in.readLine();
      in.readLine();

      // terminate connection          
      out.println("QUIT");
      
      // No reply to QUIT is awaited.
      smtpPipe.close();
      return true;
    }

    return false;
  }
}
