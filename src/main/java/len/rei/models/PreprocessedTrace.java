/*
 * Parses a trace-query JSON response and reads only the first trace in its data array. It reduces
 * that trace to a trace ID, a session cookie, a comma-joined list of service names ordered by span
 * start time, and a start time. The fields are filled only when the trace passes the filters at
 * the end, and the trigger stores nothing when traceID is null.
 */
package len.rei.models;

import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.TreeMap;

import len.rei.TriggerImpl;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PreprocessedTrace{

    private static final Logger logger = Logger.getLogger(TriggerImpl.class);

    public String traceID = null;
    public String sessionID = null;
    public String servicesSequence = null;
    public String startTime = null;

    public void formatJaegerResponse(String response){

        try{
            JSONParser parser = new JSONParser();
            JSONObject jsonObject = (JSONObject) parser.parse(response);
            JSONArray data = (JSONArray) jsonObject.get("data");

            // Only the first trace is used; an empty data array throws, which the catch below
            // absorbs.
            JSONObject firstTrace = (JSONObject) data.get(0);
            JSONArray spans = (JSONArray) firstTrace.get("spans");
            JSONObject processes = (JSONObject) firstTrace.get("processes");

            // Keys are span start times, so values come out in start order; two spans with equal
            // start times keep only the later one's name.
            TreeMap<Long, String> serviceNames =  new TreeMap<>();
            // Every span's start time is queued, including spans excluded from the service list.
            PriorityQueue<Long> startTimeQueue = new PriorityQueue<Long>();
            for (Object span : spans){
                JSONObject process = (JSONObject) processes.get(((JSONObject)span).get("processID"));
                // The name is cut at the first dot, e.g. "front-end.shop" becomes "front-end".
                String serviceName = process.get("serviceName").toString().split("\\.")[0];
                Long startTime = (Long) (((JSONObject) span).get("startTime"));
                startTimeQueue.add(startTime);
                // Gateway and "default" spans never enter the sequence.
                if (!(serviceName.equals("istio-ingressgateway") || serviceName.equals("default"))){
                    serviceNames.put(startTime, serviceName);
                }

                // cookie 받기 default로 들어옴
                if (serviceName.equals("default")){
                    JSONArray tags = (JSONArray) ((JSONObject) span).get("tags");
                    for (Object tag : tags){
                        String key = ((JSONObject) tag).get("key").toString();
                        if (key.equals("cookie")){
                            String cookie = ((JSONObject) tag).get("value").toString();
                            // If several cookie tags appear, the last one read wins.
                            sessionID = cookie;
                        }
                    }
                }
            }

            // Values are listed in ascending start-time order because serviceNames is a TreeMap.
            ArrayList<String> servicesSequenceList = new ArrayList<>(serviceNames.values());
            // jaeger-query나 istio-ingressgateway만 들어왔을 때는 전송 안함
            if (servicesSequenceList.size() == 1 && (servicesSequenceList.get(0).equals("istio-ingressgateway") || servicesSequenceList.get(0).equals("jaeger-query"))){
                // Taking this branch leaves every field except sessionID null.
                ;
            // front-end service가 trace에 들어있지 않으면 전송 안함
            } else if (!servicesSequenceList.contains("front-end")){
                ;
            } else{
                String servicesSequence = servicesSequenceList.toString();
                // The list's text form is flattened, e.g. "[front-end, orders]" becomes
                // "front-end,orders".
                servicesSequence = servicesSequence.replace("[","").replace("]","").replace(" ", "");
                traceID = firstTrace.get("traceID").toString();
                this.servicesSequence = servicesSequence;
                this.startTime = startTimeQueue.iterator().next().toString();
            }
        }catch (Exception e) {
            // traceID is assigned only in the final branch, so a failure before it leaves traceID
            // null and the trigger skips the trace.
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // The trigger logs this text for every accepted trace.
        return "PreprocessedTrace{" +
                "traceID='" + traceID + '\'' +
                ", sessionID='" + sessionID + '\'' +
                ", servicesSequence='" + servicesSequence + '\'' +
                ", startTime='" + startTime + '\'' +
                '}';
    }
}
