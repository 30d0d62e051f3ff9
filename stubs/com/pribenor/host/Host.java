package com.pribenor.host;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the desktop host, a program that is not rebuilt here. It answers discovery for its own
 * session code on UDP 18489, serves the companion's WebSocket at /companion (mockwebserver does the
 * WebSocket work), prints the join link and each text it receives, and sends each line typed on its
 * input to the companion. Arguments: session code, address to announce, WebSocket port (0: any free).
 */
public final class Host implements Closeable {
    public final BlockingQueue<String> received=new LinkedBlockingQueue<>(), closes=new LinkedBlockingQueue<>(); public volatile WebSocket socket; private final MockWebServer server=new MockWebServer(); private final DatagramSocket discovery=new DatagramSocket(18489); private final String address;
    public Host(String code,String address,int port)throws IOException{this.address=address;
        server.setDispatcher(new Dispatcher(){@Override public MockResponse dispatch(RecordedRequest request){return "/companion".equals(request.getPath())?new MockResponse().withWebSocketUpgrade(new WebSocketListener(){@Override public void onOpen(WebSocket s,Response r){socket=s;System.out.println("companion connected");}@Override public void onMessage(WebSocket s,String text){System.out.println("received: "+text);received.add(text);}@Override public void onClosing(WebSocket s,int code,String reason){System.out.println("closed: "+code+" "+reason);closes.add(code+" "+reason);s.close(code,reason);}}):new MockResponse().setResponseCode(404);}});
        server.start(InetAddress.getByName("0.0.0.0"),port);
        new Thread(()->{byte[] in=new byte[512];while(!discovery.isClosed()){try{DatagramPacket packet=new DatagramPacket(in,in.length);discovery.receive(packet);if(!new String(in,0,packet.getLength(),StandardCharsets.UTF_8).equals("PRIBENOR/1 "+code))continue;byte[] out=("{\"id\":\""+code+"\",\"address\":\""+address+"\",\"port\":"+port()+"}").getBytes(StandardCharsets.UTF_8);discovery.send(new DatagramPacket(out,out.length,packet.getSocketAddress()));}catch(IOException error){}}},"discovery").start();
    }
    public int port(){return server.getPort();}
    public String link(){return "pribenor://join?address="+address+"&port="+port();}
    @Override public void close()throws IOException{discovery.close();server.shutdown();}
    public static void main(String[] args)throws IOException{try(Host host=new Host(args[0],args[1],Integer.parseInt(args[2]));BufferedReader input=new BufferedReader(new InputStreamReader(System.in,StandardCharsets.UTF_8))){System.out.println("join link: "+host.link());for(String line;(line=input.readLine())!=null;){WebSocket s=host.socket;if(s!=null)s.send(line);else System.out.println("no companion connected");}}}
}
