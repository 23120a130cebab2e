/*
 * Drives a 10 by 10 grid of mirrors, each with a light level, and draws a 3D preview of them. Each
 * frame, draw takes a loudness value from the line-in peak, or from a value received over OSC. It
 * gathers target points from ten wandering agents and from tracked points (mouse, or the six /p0
 * to /p5 OSC messages that oscEvent stores in track). It turns each mirror toward a
 * distance-weighted mean of those points and eases the shown angle toward it. Light effects write
 * into lights, indexed in row-major order, and then decay. The 100 light levels go out as an OSC
 * "/leds" message, and while run is on, each row's angles go every 15 frames to that row's serial
 * controller through sendData. setup must load mirrors.txt with at least xsize*ysize centres
 * before draw indexes mod_center and lights.
 */
import controlP5.ControlP5;

import ddf.minim.AudioInput;
import ddf.minim.Minim;

import java.util.ArrayList;

import netP5.NetAddress;

import oscP5.OscMessage;
import oscP5.OscP5;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.FloatList;
import processing.data.IntList;
import processing.event.MouseEvent;
import processing.serial.Serial;

public class Volume extends PApplet {

byte[] led = new byte[9000];

/**
 * One Serial per line of ports.txt; entry i receives row i of the rotated angle grid in draw.
 */
ArrayList<Serial> ports = new ArrayList<Serial>();

Minim minim;
AudioInput       sound;
/**
 * Peak absolute sample of the input mix times amplitude; replaced by svalue when ksound is on.
 */
float hvalue;
/**
 * Peak of ssc scaled by amplitude/100.
 */
float svalue;

ControlP5 cp5;

OscP5 osc0;
OscP5 osc1;
OscP5 oscP5;
NetAddress myRemoteLocation;


/**
 * Ten agents move inside a square frame; only the first agent_num are drawn and used as targets.
 */
ArrayList<PVector> people    = new ArrayList<PVector>();
ArrayList<PVector> speed     = new ArrayList<PVector>();
/**
 * Frames left before each agent picks a new random speed.
 */
FloatList movec    = new FloatList();
int agent_num = 10;

int firstValue;
int SecValue;
/**
 * Six slots, one per sensor, each a flat list of x,y pairs; slot 0 also holds the mouse position
 * when mouse_track is on.
 */
ArrayList<ArrayList<Integer>> track      = new ArrayList<ArrayList<Integer>>();
/**
 * Six sensor values; oscEvent writes only index 4, and draw's peak loop stops before the last
 * index.
 */
ArrayList<Integer> ssc = new ArrayList<Integer>();
int limit;

/**
 * Counts Home calls; Home writes to the ports only from the second call on.
 */
int hcheck = 0;

float amplitude;
float threshold;
// random threshold
int rthreshold;
/**
 * Mirror index that the countdown lights; it rises every 15 frames, and values of 100 or more
 * match no mirror.
 */
int CD = 0;
int ccd = 0;

boolean pulse = true;
boolean Random = true;
boolean Ambient=false;
boolean mouse_track=false;
boolean show_angles=false;
boolean wave=false;
boolean monitor=false;
boolean boxx=false;
boolean kinect_track=false;
boolean ksound=false;
boolean degree90=false;

float dist = 40000;
/**
 * Frames since the last pulse started.
 */
float pd=0;
/**
 * pdist, px and py are parallel lists: the current radius and the centre of each expanding pulse
 * ring.
 */
FloatList pdist = new FloatList();
FloatList px = new FloatList();
FloatList py = new FloatList();
float pulsex=0;
float pulsey=0;
float pulse_speed = 3;
float pulse_width = 10;
float pulse_delay=5;
int rannum=5;
int randelay;


/**
 * Subtracted from every light level each frame.
 */
float decay;

/**
 * Index of the sensor rectangle drawn highlighted; nothing here reassigns it, so rectangle 0 is
 * highlighted.
 */
int kinect=0;


boolean display_kinect=true;
boolean display_tent=true;
boolean fill_mirrors=true;
int xk=0;
int yk=0;

/**
 * Each effect pair is a position (wcount, mcount, bcount) and a frame counter that advances it
 * once per speed+1 frames.
 */
int wcount=0;
int w2count=0;
int wspeed;
int mcount=0;
int m2count=0;
int mspeed;
int bcount=0;
int b2count=0;
int bspeed;

float xpos=0;
float ypos=0;
/**
 * Grid dimensions; every per-mirror array, mod_center and lights must cover xsize*ysize entries.
 */
int xsize=10;
int ysize=10;
int space=8;
/**
 * Initialised when the object is built, before a mouse position exists; cam updates both every
 * frame.
 */
int oldx=mouseX;
int oldy=mouseY;

float rotx=0;
float roty=0;
float zcam=0;

/**
 * Half-open range of port indices that draw sends angles to.
 */
int ptstart=0;
int ptend=0;

int xx=0;
int yy=0;

boolean angle_test=false;
int xmirror;
int ymirror;
int aatest;
boolean run=false;

/**
 * Starting positions of the ten agents, all inside the square frame the bounce test allows.
 */
int[] xp = {-90,-85,50,60,89,90,90,-83,82,50};
int[] yp = {-90,85,-90,82,70,83,90,40,40,89};
/**
 * One rectangle per sensor as {x1,y1,x2,y2} in world units; sensor pixels are mapped linearly from
 * the 512x424 frame into it.
 */
int[][] k_rect = {{-140,-31,48,-168},{-49,-31,140,-168},{-140,69,49,-69},{-49,69,140,-69},{-140,168,49,31},{-48,168,140,31}};
float[][] angle = new float[xsize][ysize];
float[][] cangle = new float[xsize][ysize];
/**
 * Target angle plus whole turns counted in multiple.
 */
float[][] anglemult = new float[xsize][ysize];
float[][] oldangle = new float[xsize][ysize];
/**
 * Net count of 0/2PI wraps of each mirror's raw target angle.
 */
int[][] multiple = new int[xsize][ysize];


ArrayList<PVector> kinect_geo = new ArrayList<PVector>();
ArrayList<PVector> tent_geo = new ArrayList<PVector>();
ArrayList<PVector> mod_center = new ArrayList<PVector>(); 
ArrayList<PVector> trackpts = new ArrayList<PVector>(); 
IntList lights = new IntList();

public void setup(){

       
  // A far plane of 100000 keeps the scene from clipping when zcam moves the camera back.
  perspective(PI/3.0f, PApplet.parseFloat(width)/height, 1, 100000);
  //Listening on port 6880
  oscP5 = new OscP5(this,6880);
  
  //Trying to send message to your local computer
  myRemoteLocation = new NetAddress("localhost",12000);
  
  // All ten agents are created no matter what agent_num is; the slider only chooses how many are
  // drawn and tracked.
  for (int i=0;i<10;i++){
  
     people.add(new PVector(xp[i],yp[i]));
     float mx=random(-1,1);
     float my=random(-1,1);
     speed.add(new PVector(mx,my));
     movec.append(0);
  }

  // Line i of ports.txt names row i's controller.
  String[] names = loadStrings("ports.txt");
  for (int i=0;i<names.length;i++){
     ports.add(new Serial(this,names[i]));
  }
  ptstart=0;
  // Sends go to every listed port, so ports.txt must list no more than xsize names, since draw
  // reads row i of the grid for port i.
  ptend=ports.size();
  
  minim = new Minim(this);
  sound = minim.getLineIn(Minim.STEREO, 1024);
  
  for (int i=0;i<xsize;i++){
    for (int j=0;j<ysize;j++){
      // Each mirror starts with one counted turn.
      multiple[i][j]=1;
    }
  }
  
  String[] coor= loadStrings("kinect.txt");
  
  // Three lines per point (x, y, z) with y negated; coor.length/3 drops a trailing partial triple,
  // and consecutive points are drawn as segment pairs.
  for (int i=0;i<coor.length/3;i++){
     float xx=PApplet.parseFloat(coor[i*3]);
     float yy=PApplet.parseFloat(coor[(i*3)+1])*-1;
     float zz=PApplet.parseFloat(coor[(i*3)+2]);
     
     kinect_geo.add(new PVector(xx,yy,zz));
  
  }
  
  
  coor= loadStrings("tent.txt");
  
  for (int i=0;i<coor.length/3;i++){
     float xx=PApplet.parseFloat(coor[i*3]);
     float yy=PApplet.parseFloat(coor[(i*3)+1])*-1;
     float zz=PApplet.parseFloat(coor[(i*3)+2]);
     
     tent_geo.add(new PVector(xx,yy,zz));
  
  }
  
  // One centre per mirror, in the same row-major order as the c counter in draw.
  coor= loadStrings("mirrors.txt");

  for (int i=0;i<coor.length/3;i++){
     float xx=PApplet.parseFloat(coor[i*3]);
     float yy=PApplet.parseFloat(coor[(i*3)+1])*-1;
     float zz=PApplet.parseFloat(coor[(i*3)+2]);
     
     mod_center.add(new PVector(xx,yy,zz));
     // Each mirror's light starts at 1, so on the first frame it drops to 0 unless an effect
     // lights it.
     lights.append(1);
  
  }

// ControlP5 binds each controller to the field or method of the same name: sliders and toggles set
// fields, and buttons call Pers, Countdown, Home, ResetView and ResetTrack.
cp5 = new ControlP5(this);

// A 0 to 10 range with 11 tick marks snaps the agent count to whole numbers.
cp5.addSlider("agent_num")
 .setPosition(40,40)
 .setRange(0, 10)
 .setSize(240,20)
 .setValue(5)
 .setNumberOfTickMarks(11)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
cp5.addToggle("display_kinect")
 .setPosition(340,40)
 .setSize(20,20)
 .setColorForeground(color(20,20,20))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(0xffff88ff) 
    .setColorActive(color(0,200,200));
    
    
cp5.addToggle("mouse_track")
 .setPosition(340,80)
 .setSize(20,20)
 .setColorForeground(color(20,20,20))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(0xffff88ff) 
    .setColorActive(color(0,200,200));
        
    
cp5.addToggle("kinect_track")
 .setPosition(340,170)
 .setSize(20,20)
 .setColorForeground(color(20,20,20))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(0xffff88ff) 
    .setColorActive(color(0,200,200));
    
cp5.addToggle("ksound")
 .setPosition(340,210)
 .setSize(20,20)
 .setColorForeground(color(20,20,20))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(0xffff88ff) 
    .setColorActive(color(0,200,200));
    
    
cp5.addToggle("degree90")
 .setPosition(340,130)
 .setSize(20,20)
 .setColorForeground(color(20,20,20))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(0xffff88ff) 
    .setColorActive(color(0,200,200));
    
   
cp5.addToggle("run")
 .setPosition(420,170)
 .setSize(20,20)
 .setColorForeground(color(20,20,20))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(0xffff88ff) 
    .setColorActive(color(0,200,200));     
    
    
    
cp5.addToggle("show_angles")
 .setPosition(420,130)
 .setSize(20,20)
 .setColorForeground(color(20,20,20))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(0xffff88ff) 
    .setColorActive(color(0,200,200));
    
cp5.addToggle("display_tent")
 .setPosition(420,40)
 .setSize(20,20)
 .setColorForeground(color(20,20,20))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(0xffff88ff) 
    .setColorActive(color(0,200,200));
 
cp5.addToggle("fill_mirrors")
 .setPosition(420,80)
 .setSize(20,20)
 .setColorForeground(color(20,20,20))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(0xffff88ff) 
    .setColorActive(color(0,200,200));    
    
// Input samples lie in -1..1, so amplitude 200 gives a peak of up to 200, matching the 200-pixel
// meter.
cp5.addSlider("amplitude")
 .setPosition(40,80)
 .setRange(0, 200)
 .setSize(200,20)
 .setValue(200)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
cp5.addSlider("threshold")
 .setPosition(40,110)
 .setRange(0, 200)
 .setSize(200,20)
 .setValue(100)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
    
cp5.addButton("Pers")
     .setValue(0)
     .setPosition(140,140)
     .setSize(80,20)
     .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));  
    
cp5.addButton("Countdown")
     .setValue(0)
     .setPosition(140,210)
     .setSize(80,20)
     .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));  
    
cp5.addButton("Home")
     .setValue(0)
     .setPosition(140,170)
     .setSize(80,20)
     .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));  
        
cp5.addButton("ResetView")
     .setValue(0)
     .setPosition(40,140)
     .setSize(80,20)
     .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255)); 
    

cp5.addButton("ResetTrack")
     .setValue(0)
     .setPosition(40,170)
     .setSize(80,20)
     .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));      


cp5.addToggle("pulse")
 .setPosition(520,40)
 .setSize(20,20)
 .setValue(true)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
    
cp5.addSlider("pulse_speed")
 .setPosition(560,40)
 .setRange(0, 10)
 .setSize(200,20)
 .setValue(5)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
cp5.addSlider("pulse_width")
 .setPosition(560,80)
 .setRange(0, 10)
 .setSize(200,20)
 .setValue(5)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
// Minimum number of frames between two pulses.
cp5.addSlider("pulse_delay")
 .setPosition(560,110)
 .setRange(0, 200)
 .setSize(200,20)
 .setValue(28)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
cp5.addSlider("decay")
 .setPosition(560,140)
 .setRange(0, 3)
 .setSize(200,20)
 .setValue(.5f)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));


cp5.addToggle("Random")
 .setPosition(850,40)
 .setSize(20,20)
 .setValue(true)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
// Percent chance that a mirror lights on an eligible frame.
cp5.addSlider("rannum")
 .setPosition(890,40)
 .setRange(0, 100)
 .setSize(200,20)
 .setValue(1)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
    
 // randelay is used as a modulus in draw, so its range starts at 1.
 cp5.addSlider("randelay")
 .setPosition(890,70)
 .setRange(1, 30)
 .setSize(200,20)
 .setValue(3)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
cp5.addSlider("rthreshold")
 .setPosition(890,100)
 .setRange(0, 200)
 .setSize(200,20)
 .setValue(5)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
   
   
   
//wave   
    cp5.addToggle("wave")
 .setPosition(1150,40)
 .setSize(20,20)
 .setValue(false)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
cp5.addSlider("wspeed")
 .setPosition(1190,40)
 .setRange(0, 100)
 .setSize(200,20)
 .setValue(5)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
//Monitor    
    cp5.addToggle("monitor")
 .setPosition(1150,80)
 .setSize(20,20)
 .setValue(false)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
cp5.addSlider("mspeed")
 .setPosition(1190,80)
 .setRange(0, 100)
 .setSize(200,20)
 .setValue(5)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
//box      
cp5.addToggle("boxx")
 .setPosition(1150,120)
 .setSize(20,20)
 .setValue(false)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));
    
cp5.addSlider("bspeed")
 .setPosition(1190,120)
 .setRange(0, 100)
 .setSize(200,20)
 .setValue(5)
 .setColorForeground(color(20,200,200))
    .setColorLabel(color(255))     // text color
    .setColorBackground(color(70,70,70))    // box color
    .setColorValue(color(0,0,0)) 
    .setColorActive(color(0,255,255));

  // oscEvent and mouse tracking use track.set, which needs all six slots to exist.
  for (int i=0;i<6;i++){
    track.add(new ArrayList<Integer>());
  }
  
  for (int i=0;i<6;i++){
     ssc.add(0);
  }
  
}

public void draw(){

  background(0);
  xpos=mouseX-(width/2);
  ypos=mouseY-(height/2);
  
  // hvalue is the largest absolute sample in the current buffer, then scaled.
  hvalue=0;
  for (int i=0;i<sound.mix.size();i++){
      if (hvalue<abs(sound.mix.get(i)))hvalue=abs(sound.mix.get(i));
  }
  
  
  hvalue=hvalue*amplitude;
  
  
  
  
   svalue=0;
  // With ssc[4]=150 and amplitude 200, svalue becomes 150*200/100 = 300.
  for (int i=0;i<ssc.size()-1;i++){
       if (svalue<abs(ssc.get(i)) )svalue=abs(ssc.get(i));
  }
  svalue=svalue*amplitude/100;
  if (ksound) hvalue=svalue;

  
  noStroke();
  rectMode(CORNER);
  
  fill(70);
  rect(40,200,50,200);
  fill(20,200,200);
  // The negative height draws the loudness bar upward from y=400; the ticks beside it mark
  // threshold and rthreshold on the same scale.
  rect(40,400,50,-1*hvalue);
  
  stroke(255);
  line(100,400-threshold,110,400-threshold);

  line(120,400-rthreshold,130,400-rthreshold);
  
  
  
  pushMatrix();
  cam();
  
  // Rebuilt each frame: the shown agents first, then the tracked points.
  trackpts = new ArrayList<PVector>(); 
  for (int i=0;i<10;i++){
  
    
    PVector center = people.get(i);
    PVector s = speed.get(i);
    
    if (i<agent_num) {
      fill(239,20,67);
      noStroke();
      ellipse(center.x,center.y,10,10);
      stroke(255);
      strokeWeight(1);
      line(center.x-2,center.y,center.x+2,center.y);
      line(center.x,center.y-2,center.x,center.y+2);
      
      stroke(239,20,67);
      // The six-argument line is a 3D post from z=10 to z=60 above the agent.
      line(center.x,center.y,10,center.x,center.y,60);
      trackpts.add(new PVector(center.x,center.y,0));
    
    }
    
   
    float newx = center.x+s.x;
    float newy = center.y+s.y;
    
    // Allowed positions form a square ring, with each coordinate at most 100 and at least one
    // coordinate of 80 or more; a step that leaves it reverses x. For example, an agent at (90,0)
    // stepping to x=101 bounces back.
    if ((abs(newx)>100 && abs(newy)>80) || (abs(newy)<80 && ((abs(newx)<80) || abs(newx)>100)) ){
       speed.set(i,new PVector(-s.x,s.y));
       newx = center.x-s.x;
    }
    
    // The same test with the axes swapped reverses y; it reads speed.get(i).x so a reversal of x
    // just made is kept.
    if ((abs(newy)>100 && abs(newx)>80) || (abs(newx)<80 && ((abs(newy)<80) || abs(newy)>100)) ){
       speed.set(i,new PVector(speed.get(i).x,-s.y));
       newy = center.y-s.y;
    }
      
      
    
    people.set(i,new PVector(newx,newy));
    
    
    
    movec.set(i,movec.get(i)-1);
    // When the timer runs out, the agent keeps a new speed of up to 0.2 per axis for 15 to 65
    // frames.
    if (movec.get(i)<0){
      
       movec.set(i,random(50)+15);
       float mx=random(-.2f,.2f);
       float my=random(-.2f,.2f);
       speed.set(i,new PVector(mx,my));
    
    }
      
  }
  
  
  
  noFill();
  
  float nx=0;
  float ny=0;
  
  if (mouse_track){
     ArrayList<Integer> t = new ArrayList<Integer>();
     
     t.add(mouseX);
     t.add(mouseY);
     
     track.set(0,t);
   
  }
  
  for (int i=0;i<track.size();i++){
    // oscEvent may replace the list on its own thread, so this frame reads one list throughout.
    ArrayList<Integer> tl=track.get(i);
    // Entries are consumed in x,y pairs; oscEvent always builds lists of even length.
    for (int j=0;j<tl.size();j++){
       xx=tl.get(j);
       j++;
       // Flips the sensor row so it runs upward. For sensor 0, xx=256 and raw y=212 give nx =
       // -140+188*256/512 = -46 and ny = -31+(-137*212)/424 = -99, with integer division.
       yy=424-tl.get(j);
       
       if (!mouse_track){
          if (kinect_track){
             nx=k_rect[i][0]+((k_rect[i][2]-k_rect[i][0])*xx/512);
             ny=k_rect[i][1]+((k_rect[i][3]-k_rect[i][1])*yy/424);
          }
       }
       else{
         // Mouse points are centred on the window; y uses the raw stored value, not the flipped
         // yy.
         nx=xx-(width/2);
         ny=tl.get(j)-(height/2);
       
       }
       
       fill(0,255,255);
       
       noStroke();
       // With neither mouse nor sensor tracking on, stored points are neither drawn nor added as
       // targets.
       if (mouse_track || kinect_track){
           ellipse(nx,ny,10,10);
           trackpts.add(new PVector(nx,ny,0));
       }
    }
  }
  for (int i=0;i<trackpts.size();i++){
     fill(0,255,255);
  }
  
  if (display_tent){
    stroke(255,50);
    strokeWeight(1);
  
    // Steps by two, so each consecutive pair of points is one segment.
    for (int i=0;i<tent_geo.size();i++,i++){
     PVector vs = tent_geo.get(i);
     PVector ve = tent_geo.get(i+1);
     noFill();
     line(vs.x,vs.y,vs.z,ve.x,ve.y,ve.z);
  
    }
  
  }
  
  //draw the SP:
   if (display_kinect){
    strokeWeight(1);
  stroke(0,255,255);
  
  for (int i=0;i<kinect_geo.size();i++,i++){
   PVector vs = kinect_geo.get(i);
   PVector ve = kinect_geo.get(i+1);
   noFill();
   line(vs.x,vs.y,vs.z,ve.x,ve.y,ve.z);

  }
  
  noStroke();
   for (int i=0;i<6;i++){
     if (kinect==i){
       
       fill(255);
       textSize(20);
      text(i, k_rect[i][0]+((k_rect[i][2]-k_rect[i][0])/2), k_rect[i][1]+((k_rect[i][3]-k_rect[i][1])/2));
       fill(255,50);
     }
     else noFill();
     
     // Rectangle 0 (kinect) is filled and labelled; the others are outlined only by their fill
     // state.
     rect(k_rect[i][0],k_rect[i][1],k_rect[i][2]-k_rect[i][0],k_rect[i][3]-k_rect[i][1]);
   }
   }
  
  float newx=0;
  float newy=0;
  PVector vs = mod_center.get(0);
  float l = 0;
  float h = 0;
  
  // l and h start from mirror 0 and the first point, so the loop below finds the true minimum and
  // maximum; with no points both stay 0.
  if (trackpts.size()>0){
    PVector vp = trackpts.get(0);
    
    l = 1/dist(vs.x,vs.y,vp.x,vp.y);
    h = 1/dist(vs.x,vs.y,vp.x,vp.y);
  }
    
  // l and h are the smallest and largest inverse distances over every mirror-point pair, used to
  // normalise weights below.
  for (int i=0;i<mod_center.size();i++){
       vs = mod_center.get(i);
       
       for (int j2=0;j2<trackpts.size();j2++){
          PVector vp = trackpts.get(j2);
          float d = 1/dist(vs.x,vs.y,vp.x,vp.y);
          
          if (d<l){
            l=d;
          }
          if (d>h){
            h=d;
          }
         
       }
       
  }
  
  int c=0;
  
  for (int i=0;i<xsize;i++){
    for (int j=0;j<ysize;j++){
      vs = mod_center.get(c);

       newx=vs.x;
       newy=vs.y;
      
      float dv = 0;
      float tx = 0;
      float ty = 0;
      float na=0;
    
      // Each point is weighted by rd squared, where rd maps inverse distance into 0.0001..1, so
      // the nearest points dominate the mean target (tx, ty).
      for (int ac=0;ac<trackpts.size();ac++){
            
               
             PVector vp = trackpts.get(ac);
             float d = 1/dist(vs.x,vs.y,vp.x,vp.y);
             
              float rd = map(d,l,h,0.0001f,1);
              
                tx=tx+(rd*vp.x)*rd;
                ty=ty+(rd*vp.y)*rd;
                dv=dv+(rd*rd);
               
       }
       tx=tx/dv;
       ty=ty/dv;
       
        //direction test
       stroke(0,255,255,80);
       line(newx,newy,tx,ty);
       
   
       // na is the angle of the vector to the target, with atan2 given x first and negated. A
       // target along +x gives -PI/2, wrapped to 3PI/2. With no points, na stays 0.
       if (trackpts.size()>0)na=-atan2(tx-newx,ty-newy);
       
       
       if (na <0) na +=TWO_PI;
       
       
       angle[i][j]=na;
       
       if (angle_test){
          if (i==xmirror && j==ymirror){
            angle[i][j]=radians(aatest);
          }
          else angle[i][j]=0;
       }
       
       if (degree90)angle[i][j]=HALF_PI;
       
       
       // Eases the shown angle 0.05 rad per frame the shorter way round. For example, with cangle
       // 0.1 and target 6.2 the gap is at least PI, so it steps down through 0, wraps to TWO_PI
       // and approaches 6.2 from above.
       if (abs(cangle[i][j]-angle[i][j])<PI){ 
         if (cangle[i][j] < angle[i][j]) {
           cangle[i][j]=cangle[i][j]+.05f;
         }
         else { 
           cangle[i][j]=cangle[i][j]-.05f;
         }
       } 
       if (abs(cangle[i][j]-angle[i][j])>=PI){ 
         if (cangle[i][j] < angle[i][j]) {
           cangle[i][j]=cangle[i][j]-.05f;
         }
         else { 
           cangle[i][j]=cangle[i][j]+.05f;
         }
       } 
       // Snaps when closer than 0.06 so a 0.05 step can't oscillate around the target.
       if (abs(cangle[i][j]-angle[i][j])<.06f)cangle[i][j]=angle[i][j];
       
       if (cangle[i][j]>=TWO_PI)cangle[i][j]=0;
       if (cangle[i][j]<0)cangle[i][j]=TWO_PI;
       
       // A jump of more than 1 rad in the raw target means it crossed 0/2PI; a drop counts one
       // more turn, and a rise one fewer.
       if (abs(na-oldangle[i][j])>1){
         if (na<oldangle[i][j]){
           multiple[i][j]++;
           println(multiple[i][j]);
         }
         else multiple[i][j]--;
       
       }
       
       oldangle[i][j]=na;
       
       na=angle[i][j]+(multiple[i][j]*PI*2);
       anglemult[i][j]=na;
       // The drawn angle uses the eased cangle plus whole turns, while anglemult keeps the raw
       // target plus turns.
       na=cangle[i][j]+(multiple[i][j]*PI*2);
       
       
       pushMatrix();
       translate(newx,newy);
       rotate(na);
       strokeWeight(2);
       stroke(255);
       line(-space/2,0,space/2,0);
       popMatrix();
       
        strokeWeight(1);
       line(newx,newy,0,newx,newy,20);
       
       
       pushMatrix();
       translate(newx,newy,40);
       rotateZ(na);
       stroke(100);
       strokeWeight(1);
       if (fill_mirrors) fill(50,50,50,150);
       else noFill();
       // The mirror slab sits at z=40, rotated about z by the same angle as the top-view line.
       box(9,1.5f,40);
       
       stroke(0,255,255);
       
       strokeWeight(2);
       
       if (Random){
         
         float ch=random(0,100);
         // Every randelay frames, and only while loudness is above rthreshold, each mirror lights
         // to 30 with a chance of rannum percent.
         if (frameCount%randelay==0 && ch<rannum && hvalue>rthreshold)lights.set(c,30);
         
       }
       
       
       if (pulse){
          
          for (int pp=0;pp<pdist.size();pp++){
            float dd=dist(px.get(pp),py.get(pp),newx,newy);
            // A mirror lights when its distance to a ring's centre is within pulse_width of that
            // ring's radius; for example, radius 100 and width 5 light mirrors 96 to 104 away.
            if  (abs(pdist.get(pp)-dd)<pulse_width) lights.set(c,30);
          }
          
       }
       
       //wave
       if (wave && i==wcount){
              // The wave column's level follows loudness: hvalue 200 gives int(30.0) = 30, the
              // same full level the other effects use.
              lights.set(c,PApplet.parseInt(hvalue/6.666f));
       }
       
       //Monitor
       if (monitor && i==mcount){
         // Lights a vertical bar centred on row index 4; hvalue 120 gives vol 3, which lights j =
         // 2 to 6.
         int vol =PApplet.parseInt(hvalue/40);
         if (j<4+vol && j>4-vol) lights.set(c,30);
       }
       
       //boxx
       if (boxx){
         // Each loud frame restarts the square at size 0.
         if (hvalue>threshold)bcount=0;
         
         // The four tests draw a square outline centred on (5,5) with half-side bcount; the strict
         // bounds leave out the corners, so bcount 2 lights i=3 or 7 with j 4 to 6, and j=3 or 7
         // with i 4 to 6.
         if (5+bcount==i  && j<5+bcount && j>5-bcount){
            lights.set(c,30);
         
         }
         
          if (5-bcount==i && j<5+bcount && j>5-bcount) {
            lights.set(c,30);
         
         }
         
         if (5+bcount==j  && i<5+bcount && i>5-bcount){
            lights.set(c,30);
         
         }
         
          if (5-bcount==j && i<5+bcount && i>5-bcount) {
            lights.set(c,30);
         
         }
         
       
       }
       
       //countdown
       if (c==CD){
       
         lights.set(c,30);
         // Set after easing, so it changes only the angles sent to the ports and shown in the
         // angle grid, not the drawn mirror.
         angle[i][j]=PI;
       }
       
       
       
       
       float lh=lights.get(c);
       // The level is read before decay, and the int cast truncates: with decay 0.5, a level of 30
       // becomes int(29.5) = 29, so levels still fall by 1 per frame.
       if (lh>1)  lights.set(c,PApplet.parseInt(lh-decay));
       else lights.set(c,0);
       
       // Two light bars rise from the slab's bottom edge at z=-20; a level of 30 gives about 40
       // units, the slab's height.
       line(-4.5f,0,-20,-4.5f,0,-20+(lh*1.33f));
       line(4.5f,0,-20,4.5f,0,-20+(lh*1.33f));
       
        
       popMatrix();
   
    // c advances in the same row-major order as mod_center, lights and the "/leds" payload.
    c++;
    }
  }
  

  popMatrix();
  
  if(show_angles){
    for (int i=0;i<xsize;i++){
       for (int j=0;j<ysize;j++){
         fill(255);
         textSize(12);
         // A 2D panel outside the camera transform shows each target in degrees and the eased
         // angle as a rotated line.
         text(PApplet.parseInt(degrees(angle[i][j])),i*40+15,j*40+600);
         pushMatrix();
         stroke(255,100);
         strokeWeight(1);
         translate(i*40+27,j*40+615);
         rotate(cangle[i][j]);
         line(-10,0,10,0);
         popMatrix();
         
       }
    }
  }
  
  
  // A new pulse starts at a random centre within ±200 only when loudness passes threshold and at
  // least pulse_delay frames have passed since the last one.
  if (hvalue>threshold && pd>pulse_delay){
  
     dist=0;
     px.append(random(-200,200));
     py.append(random(-200,200));
     pdist.append(0);
     pd=0;
  
  }
  
  // Rings grow by pulse_speed each frame and are dropped past radius 3000; pp-- keeps the loop
  // from skipping the entry shifted into the removed slot.
  for (int pp=0;pp<pdist.size();pp++){
     pdist.set(pp,pdist.get(pp)+pulse_speed);
     if (pdist.get(pp)>3000){
         pdist.remove(pp);
         px.remove(pp);
         py.remove(pp);
         pp--;
     }
  }
  pd++;
 
  
  OscMessage myMessage = new OscMessage("/leds");
  c = 0;
  
  for (int i=0;i<xsize;i++){
    for (int j=0;j<ysize;j++){
        // Sends one int per mirror, 100 in all, in row-major order.
        int ln=lights.get(c);
        myMessage.add(ln);
        c++;
    }
  }
  oscP5.send(myMessage, myRemoteLocation); 
  
 
  
  
    // mrot2 turns the grid 180 degrees and mrot3 flips j back, so mrot3[i][j] equals
    // angle[xsize-1-i][j].
    float[][] mrot2 = new float[xsize][ysize];
  
  for (int i=0;i<xsize;i++){
    for (int j=0;j<ysize;j++){
      mrot2[i][j]=angle[xsize-1-i][ysize-1-j];
    }
  }
  
  float[][] mrot3 = new float[xsize][ysize];
  
  for (int i=0;i<xsize;i++){
    for (int j=0;j<ysize;j++){
      mrot3[i][j]=mrot2[i][ysize-1-j];
    }
  }
  
 
 
 // Sends happen only every 15th frame; each row's angle is converted as -a+HALF_PI, so a target of
 // HALF_PI goes out as 0 and PI as -HALF_PI.
 if (run && frameCount%15==0){
  for (int i=ptstart;i<ptend;i++){
      float[] sendangle = new float[ysize];
    
      for (int j=0;j<ysize;j++){
        sendangle[j]=(-1*mrot3[i][j])+HALF_PI;
      
      }
      Serial port=ports.get(i);
      sendData(sendangle,port);
      
  }
 }
  
  
  // wcount advances every wspeed + 1 frames and wraps at xsize, one grid index. mcount works the
  // same way.
  if (w2count>wspeed){
      w2count=0;
      wcount++;
      if (wcount==xsize)wcount=0;
   }
   w2count++;
  
  if (m2count>mspeed){
      m2count=0;
      mcount++;
      if (mcount==xsize)mcount=0;
   }
   m2count++;
   
   // bcount never wraps; once it passes 5 the square's edges fall outside the grid until a loud
   // frame resets it.
   if (b2count>bspeed){
     b2count=0;
      bcount++;
     
   }
   b2count++;
   
   
  // After CD passes 99, no mirror matches until Countdown sets it back to 0.
  if (frameCount%15==0) CD++;
    
}

/**
 * Applies the current rotation first and then updates it from the mouse, so a drag takes effect on
 * the next frame. oldx and oldy track every frame, so each rotation step is only the movement
 * since the last frame, and only drags with y between 400 and 700 rotate.
 */
public void cam(){

      int newx=mouseX;
      int newy=mouseY;
      
      
      translate(width/2,height/2,zcam);
    
      rotateY(rotx);
      rotateX(roty);
    
      translate(0,0,-30);
      
      if(mousePressed && mouseY<700 && mouseY>400){
      rotx=rotx+((oldx-newx)/50.0f); //rotation around y axis
      roty=roty+((oldy-newy)/50.0f); //rotation around x axis
      }
      
      oldx=newx;
      oldy=newy;
      }
      
      /**
       * Each wheel notch moves the camera 5 units along z.
       */
      public void mouseWheel(MouseEvent event) {
        float e = event.getCount();
        zcam=zcam-(e*5);
      }
     
    /**
     * Each /pN message carries a point count, a value stored in ssc[4], and then that many x,y
     * pairs. Slot N of track is replaced by a new list rather than edited, and all messages are
     * ignored while mouse_track is on. For example, a count of 2 takes arguments 2 to 5 as two
     * pairs.
     */
    public void oscEvent(OscMessage theOscMessage) {
      
      //Kinect Position
      
      if (!mouse_track){
      
       if (theOscMessage.checkAddrPattern("/p0")) {
         ArrayList<Integer> t = new ArrayList<Integer>();
          limit=theOscMessage.get(0).intValue();
          ssc.set(4,theOscMessage.get(1).intValue());
        
          for (int i=2;i<limit*2+1;i++){
            t.add(theOscMessage.get(i).intValue());
            i++;
            t.add(theOscMessage.get(i).intValue());
          }
          
          
          track.set(0,t); 
          
          
      }
      
       if (theOscMessage.checkAddrPattern("/p1")) {
         ArrayList<Integer> t = new ArrayList<Integer>();
        
          limit=theOscMessage.get(0).intValue();
          ssc.set(4,theOscMessage.get(1).intValue());
        
          for (int i=2;i<limit*2+1;i++){
            t.add(theOscMessage.get(i).intValue());
            i++;
            t.add(theOscMessage.get(i).intValue());
          }
          
          
          track.set(1,t); 
          
          
      }
      
       if (theOscMessage.checkAddrPattern("/p2")) {
         ArrayList<Integer> t = new ArrayList<Integer>();
        
          limit=theOscMessage.get(0).intValue();
         ssc.set(4,theOscMessage.get(1).intValue());
        
          for (int i=2;i<limit*2+1;i++){
            t.add(theOscMessage.get(i).intValue());
            i++;
            t.add(theOscMessage.get(i).intValue());
          }
          
          
          track.set(2,t); 
          
          
      }
      
       if (theOscMessage.checkAddrPattern("/p3")) {
         ArrayList<Integer> t = new ArrayList<Integer>();
         
         
          limit=theOscMessage.get(0).intValue();
         ssc.set(4,theOscMessage.get(1).intValue());
        
          for (int i=2;i<limit*2+1;i++){
            t.add(theOscMessage.get(i).intValue());
            i++;
            t.add(theOscMessage.get(i).intValue());
          }
          
          
          track.set(3,t); 
          
          
      }
      
       if (theOscMessage.checkAddrPattern("/p4")) {
         ArrayList<Integer> t = new ArrayList<Integer>();
        
          limit=theOscMessage.get(0).intValue();
          ssc.set(4,theOscMessage.get(1).intValue());
          for (int i=2;i<limit*2+1;i++){
            t.add(theOscMessage.get(i).intValue());
            i++;
            t.add(theOscMessage.get(i).intValue());
          }
          
          
          track.set(4,t); 
          
          
      }
      
       if (theOscMessage.checkAddrPattern("/p5")) {
         ArrayList<Integer> t = new ArrayList<Integer>();
        
          limit=theOscMessage.get(0).intValue();
          ssc.set(4,theOscMessage.get(1).intValue());
          for (int i=2;i<limit*2+1;i++){
            t.add(theOscMessage.get(i).intValue());
            i++;
            t.add(theOscMessage.get(i).intValue());
          }
          
          
          track.set(5,t); 
          
          
      }
      }
      
    }
    
  /**
   * Camera presets: ResetView looks straight at the grid from z=450, and Pers sets a fixed tilted
   * view.
   */
  public void ResetView(){
    rotx=0;
    roty=0;
    zcam=450;
  }
  
  public void Pers(){
    rotx=0.6799999f;
    roty=1.5799999f;
    zcam=695;
  }
  
  /**
   * The first press sets CD to 1000, past all 100 mirrors so none is lit; ccd then stays 1, so
   * each later press restarts the countdown from mirror 0.
   */
  public void Countdown(){
    if (ccd==0)CD=1000;
    else CD=0;
    ccd=1;
  }
  
  /**
   * Swaps in a new set of six empty slots, so a draw already iterating its own slot list is
   * unaffected.
   */
  public void ResetTrack(){
  
    track = new ArrayList<ArrayList<Integer>>();
    for (int i=0;i<6;i++){
      track.add(new ArrayList<Integer>());
    }
  
  }
  
  
  /**
   * Each of the ten angles is converted to degrees plus 5000 so values below zero stay positive,
   * then split into a remainder and a quotient of 124, which keeps each value below 124. For
   * example, 0 rad gives 5000 = 40*124+40, sent as 40, 40. A checksum of the 20 values is split
   * the same way, and the frame is 126, 22 values, 125. angles must hold at least ten entries.
   */
  public void sendData(float[] angles,Serial port){
    
    int[] transferArray = new int[22];
    int plusNum = 0;
    int multiple = 0;
    int remainder = 0;
    // each angle is sent as remainder and multiple of 124
    for (int i=0; i<10; i++) {
      plusNum = (int)degrees(angles[i])+5000;
      multiple = floor(plusNum/124);
      remainder = plusNum%124;
      
      transferArray[i*2] = remainder;      
      transferArray[i*2+1] = multiple; 
    }

    int sum = 0;
    for (int n=0; n<20; n++) {
      sum += transferArray[n];
    }

    int multipleCheckSum = floor(sum/124);
    int remainderCheckSum = sum%124;
    transferArray[20] = remainderCheckSum;
    transferArray[21] = multipleCheckSum;

    // send data
    port.clear();
    port.write(PApplet.parseByte(126));
    // send data LOOP
    for (int n=0; n<22; n++) {
      port.write(transferArray[n]);
    }
    port.write(PApplet.parseByte(125));
  
  
  }
  
  /**
   * Sends one fixed frame to every port, using the same framing as sendData; the checksum bytes
   * 60, 0 match the sum of twenty 3s (60 = 0*124+60). The first call sends nothing and only
   * counts.
   */
  public void Home(){
  byte[] homeArray = {3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,3,60,0};
  
  if (hcheck>0){
    for (int i=0;i<ports.size();i++){
      
      Serial sendport=ports.get(i);
      
      sendport.clear();
      sendport.write(PApplet.parseByte(126));
      // send data LOOP
      for (int n=0; n<22; n++) {
        sendport.write(homeArray[n]);
      }
      sendport.write(PApplet.parseByte(125));
    
    }

  }
  hcheck++;

  }

  /**
   * A 1700x1000 P3D window, which the 3D calls in draw and cam need.
   */
  public void settings(){
    size(1700,1000,P3D);
  }

  /**
   * Launches the sketch in present mode, with any command-line arguments appended after the sketch
   * name.
   */
  public static void main(String[] passedArgs){
    String[] appletArgs = {"--present", "--window-color=#666666", "--stop-color=#cccccc", "Volume"};
    if (passedArgs != null){
      PApplet.main(concat(appletArgs, passedArgs));
    }
    else {
      PApplet.main(appletArgs);
    }
  }
}
