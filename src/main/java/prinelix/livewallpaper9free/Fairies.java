/*
 * Runs a fixed pool of 100 glowing particles and draws them as tinted bitmaps on a Canvas. Sprites
 * are decoded once in the constructor into numbered slots, and every draw shares one Camera, one
 * Matrix and the FiltroSprite Paint. A caller first passes the screen size to setCoordenadas, then
 * spawns particles with creaParticula or creaParticulaPantalla. Each frame it calls
 * mueveParticulas to advance every live particle by one tick, then pintaParticulas to draw it with
 * a colour filter, a fade-out and a grow-then-shrink scale.
 */
package prinelix.livewallpaper9free;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

public class Fairies {

	public static final int MAXIMO_PARTICULAS=100;
	private static final int MaxSprites=10;
	public static final int Grafico_particula=1;

	private int EngineInDensity=240;
	/**
	 * Indexed by sprite number; the constructor fills slots 1 to 6, and any other slot stays null
	 * until loadSprite is called for it.
	 */
	private Bitmap[] Sprites = new Bitmap[MaxSprites];
	private Resources r=null;

	private int AnchoDevice=100;
	private int AltoDevice=100;
	private int MaxDevice=100;
	private int MinDevice=100;

	/**
	 * Shared by both draw methods; draw3DSpriteTr saves and restores the camera around its
	 * rotations, so later calls start from the camera's earlier transform.
	 */
	Camera mCamera = new Camera();
	Matrix mMatrix = new Matrix();

	private Paint MiColor;
	/**
	 * The Paint used for every sprite draw; its alpha and colour filter are changed per particle
	 * and reset after each pass of pintaParticulas.
	 */
	private Paint FiltroSprite;

	Particula[] particula=new Particula[MAXIMO_PARTICULAS];
	/**
	 * Ring cursor over the pool; each search for a free slot starts just after the last slot
	 * filled, so new particles spread around the array.
	 */
	private int lastParticulaCreada=0;

	public int graficoParticula=0;

	public final static int POS_UP_LEFT=0;
	public final static int POS_UP_RIGHT=1;
	public final static int POS_DOWN_LEFT=2;
	public final static int POS_DOWN_RIGHT=3;
	public final static int POS_CENTER=4;
	public final static int POS_UP_CENTER=5;
	public final static int POS_DOWN_CENTER=6;

	/**
	 * One pool slot; creada marks it live, and tiempo counts ticks lived up to maxtiempo.
	 */
	private class Particula{
		boolean creada=false;
		int tipo;
		int tiempo;
		int maxtiempo;
		int rgb;
		float x;
		float y;
		float vx;
		float vy;
		float size;
	}



	Fairies(Resources res){
		int i;
		
		r=res;
		MiColor = new Paint();
		MiColor.setAntiAlias(true);
		MiColor.setTextSize(10);
		MiColor.setARGB(255,255,255,255);
		FiltroSprite = new Paint();
		FiltroSprite.setAntiAlias(true);
		FiltroSprite.setARGB(255,255,255,255);

		loadSprite(Grafico_particula, R.drawable.particula2_100);
		loadSprite(2, R.drawable.corazon1);
		loadSprite(3, R.drawable.corazon2);
		loadSprite(4, R.drawable.corazon3);
		loadSprite(5, R.drawable.corazon4);
		loadSprite(6, R.drawable.corazon5);

		// Every slot is allocated up front, so the other methods never meet a null entry.
		for(i=0;i<MAXIMO_PARTICULAS;i++)particula[i]=new Particula();
	}

	/**
	 * AnchoDevice and AltoDevice bound where creaParticulaPantalla spawns particles, and MaxDevice
	 * scales particle speed and size; note that c sets the minimum and d the maximum.
	 */
	public void setCoordenadas(int a, int b,int c,int d){
		AnchoDevice=a;
		AltoDevice=b;
		MinDevice=c;
		MaxDevice=d;
	}

	/**	Obtiene un color aleatorio con todos los componentes por debajo de 255 */
	public int getRandomColor256(){
		// Math.random()*0xFF truncates to 0..254 per channel, with alpha fixed at 255.
		return 0xFF<<24|
		(int)(Math.random()*0xFF)<<16|
		(int)(Math.random()*0xFF)<<8|
		(int)(Math.random()*0xFF);
	}

	/**	Obtiene un color aleatorio con todos los componentes por encima de 128 */
	public int getRandomColorHigh128(){
		// Each channel is 128 + 0..126, so 128..254.
		return 0xFF<<24|
		((int)(Math.random()*127)+128)<<16|
		((int)(Math.random()*127)+128)<<8|
		((int)(Math.random()*127)+128);
	}

	/**	Obtiene un color aleatorio con todos los componentes por encima de 192 */
	public int getRandomColorHigh64(){
		// Each channel is 192 + 0..62, so 192..254.
		return 0xFF<<24|
		((int)(Math.random()*63)+192)<<16|
		((int)(Math.random()*63)+192)<<8|
		((int)(Math.random()*63)+192);
	}

	/**	Obtiene un color aleatorio con los componentes por encima de 150 y alguno de ellos bajado a 100
	 * */
	public int getRandomColorHighLimitado(){
		int r,g,b;
		double azar;
		// Channels start in 150..254; then six 15% bands each force one or two channels to 100,
		// and the remaining 10% (azar >= 0.9) keeps all three high.
		r=((int)(Math.random()*105)+150)<<16;
		g=((int)(Math.random()*105)+150)<<8;
		b=((int)(Math.random()*105)+150);
		azar=Math.random();

		if(azar<0.15){
			r=100<<16;
			b=100;
		}else
		if(azar<0.3){
			r=100<<16;
		}else
		if(azar<0.45){
			g=100<<8;
		}else
		if(azar<0.6){
			b=100;
		}else
		if(azar<0.75){
			r=100<<16;
			g=100<<8;
		}else
		if(azar<0.9){
			g=100<<8;
			b=100;
		}
		return 0xFF<<24|r|g|b;
	}

	/**
	 * Visits each of the 100 slots at most once; if every slot is live, the particle is silently
	 * dropped.
	 */
	void creaParticula(int tipo, int maxtiempo, int rgb, float x,float y,float vx,float vy,float size){
		int i;
		for(i=0;i<MAXIMO_PARTICULAS;i++){
			lastParticulaCreada=(lastParticulaCreada+1)%MAXIMO_PARTICULAS;
			if(!particula[lastParticulaCreada].creada){
				particula[lastParticulaCreada].tipo=tipo;
				particula[lastParticulaCreada].tiempo=0;
				particula[lastParticulaCreada].maxtiempo=maxtiempo;
				particula[lastParticulaCreada].rgb=rgb;
				particula[lastParticulaCreada].x=x;
				particula[lastParticulaCreada].y=y;
				particula[lastParticulaCreada].vx=vx;
				particula[lastParticulaCreada].vy=vy;
				particula[lastParticulaCreada].size=size;
				particula[lastParticulaCreada].creada=true;
				return;
			}
		}
	}

	void mueveParticulas(long tiempomsgap){
		int i;
		Particula aParticula;
		for(i=0;i< MAXIMO_PARTICULAS;i++){
			aParticula=particula[i];
			if(aParticula.creada) {
				aParticula.tiempo++;
				aParticula.x+=aParticula.vx;
				aParticula.y+=aParticula.vy;
				switch(aParticula.tipo){
					case 1:
					break;
				}
				// A particle dies on the tick where tiempo reaches maxtiempo, so it is never drawn
				// with tiempo equal to maxtiempo.
				if(aParticula.tiempo>=aParticula.maxtiempo)aParticula.creada=false;
			}
		}
	}

	void pintaParticulas(Canvas canvas, long tiempomsgap){
		int i,alfa;
		float s;				//escala: el sprite crece hasta la mitad de su vida y luego decrece
		Particula aParticula;
		setAlpha(255);
		for(i=0;i< MAXIMO_PARTICULAS;i++) {
			aParticula=particula[i];
			// Only type Grafico_particula is drawn; other types still move and expire but stay
			// invisible.
			if(aParticula.creada) if(aParticula.tipo==Grafico_particula) {
				// LightingColorFilter multiplies each channel, so rgb tints the white sprite;
				// 0xFFFFDD keeps red and green and scales blue by 0xDD/0xFF.
				setColorFilterMulAdd(aParticula.rgb,0);
				alfa=255;
				// Fades over the last 10 ticks: with maxtiempo 50 and tiempo 45, alfa is 5*25 =
				// 125; at 10 ticks left it is 250, and the clamp below caps it at 255.
				if(aParticula.tiempo>=aParticula.maxtiempo-10)alfa=(aParticula.maxtiempo-aParticula.tiempo)*25;
				if(alfa>255)alfa=255;
				setAlpha(alfa);
				s=aParticula.size;
				// With maxtiempo 40, size 0.5 and tiempo 10, s = 0.5*10/20 = 0.25; it peaks at 0.5
				// when tiempo is 20, then shrinks back toward 0.
				if(aParticula.tiempo<aParticula.maxtiempo/2)s=s*aParticula.tiempo/(aParticula.maxtiempo/2); else
				s=s*(aParticula.maxtiempo-aParticula.tiempo)/(aParticula.maxtiempo/2);
				// graficoParticula shifts the slot: 0 selects the particle bitmap, and 1 to 5
				// select heart bitmaps in slots 2 to 6.
				draw3DSpriteFast(canvas, Grafico_particula+graficoParticula,
					(int) (aParticula.x ), (int)(aParticula.y),
					s, s,
					0.5f, 0.5f);
			}
		}
		// Clears the per-particle tint and alpha so later users of FiltroSprite draw unfiltered.
		resetColorFilterMulAdd();
		setAlpha(255);
	}


	void creaParticulaPantalla(){
		creaParticula(
			(int)(Math.random()*AnchoDevice), (int)(Math.random()*AltoDevice)
		);
	}

	void creaParticula(int x,int y){
		float f;
		// Speed and size scale with the larger screen side relative to 800 px: with MaxDevice
		// 1600, f is 2, each velocity falls in -10..10 px per tick, and size in 0.4..1.4.
		f=(float)MaxDevice/800;
		// Lifetime is 20..99 ticks, so maxtiempo/2 is at least 10 and the divisions in
		// pintaParticulas never divide by zero.
		creaParticula(Grafico_particula, (int) (20+Math.random() * 80), 0xFFFFDD,
			x, y
			,(float)(Math.random() * 10 - 5)*f, (float)(Math.random() * 10 - 5)*f
			, (float) (0.2+Math.random() * 0.5)*f
		);

	}

	/**	Elimina el sprite general indicado y libera memoria
	 * @param iSprite	Numero de sprite general
	 * @return	Indica que se elimino el sprite sin problemas */
	public boolean removeSprite(int iSprite){
		try{
		// An empty slot throws NullPointerException and a bad index throws
		// ArrayIndexOutOfBoundsException; both are caught and give false.
		if(!Sprites[iSprite].isRecycled()) Sprites[iSprite].recycle();
		return true;
		}catch(Exception e){
		return false;
		}
	};

	public int getSpriteWidth(int gr){
		return Sprites[gr].getWidth();
	};

	public int getSpriteHeight(int gr){
		return Sprites[gr].getHeight();
	};

	/**	Carga el sprite indicado en el numero generico de sprite elegido, liberando el anterior
	 * @param iSprite	Numero de sprite general
	 * @param resid		ID del recurso a cargar
	 * @return			Indica si se pudo o no cargar el sprite */
	public boolean loadSprite(int iSprite,int resid){
		try {
			removeSprite(iSprite);
			BitmapFactory.Options opts=new BitmapFactory.Options();
			// BitmapFactory scales the resource from its own density to 240 dpi, so sprite pixel
			// sizes do not depend on the device screen.
			opts.inTargetDensity=EngineInDensity;
			// A failed decode can store null in the slot while still returning true.
			Sprites[iSprite]=BitmapFactory.decodeResource(r, resid,opts);
			return true;
		}catch(Exception e){
			return false;
		}
	}

	public void draw3DSpriteTr(Canvas canvas,int grafico,int x,int y,float rx,float ry,float rz,float escx,float escy,float ptox,float ptoy){
		int spritewidth=Sprites[grafico].getWidth();
		int spriteheight=Sprites[grafico].getHeight();
		// save/restore around the rotations keeps them from piling up across calls; only the
		// copied matrix carries them.
		mCamera.save();
		mCamera.rotateX(rx);
		mCamera.rotateY(ry);
		mCamera.rotateZ(rz);
		mCamera.getMatrix(mMatrix);
		mCamera.restore();
		// Moves the pivot to the origin before the rotation, so ptox 0.5 on a 100 px wide sprite
		// shifts by -50 and the sprite turns and scales about its centre.
		mMatrix.preTranslate(-(int) (spritewidth*ptox)  , -(int)(spriteheight*ptoy));
		mMatrix.postScale(escx,escy);
		// Post-operations apply after the rotation, so scaling happens about the pivot and the
		// pivot then lands on (x, y).
		mMatrix.postTranslate(x , y);
		canvas.drawBitmap(Sprites[grafico], mMatrix,FiltroSprite);
	}


	public void draw3DSpriteFast(Canvas canvas,int grafico,int x,int y,float escx,float escy,float ptox,float ptoy){
		int spritewidth=Sprites[grafico].getWidth();
		int spriteheight=Sprites[grafico].getHeight();
		// Takes whatever transform the camera holds now, with no rotation of its own, and then
		// applies the same pivot, scale and translate steps as draw3DSpriteTr.
		mCamera.getMatrix(mMatrix);
		mMatrix.preTranslate(-(int) (spritewidth*ptox)  , -(int)(spriteheight*ptoy));
		mMatrix.postScale(escx,escy);
		mMatrix.postTranslate(x , y);
		canvas.drawBitmap(Sprites[grafico], mMatrix,FiltroSprite);
	}

	/** Establece un filtro de color que multiplica cada canal por mul y le suma add
	 */
	public void setColorFilterMulAdd(int mul,int add){
		// A new filter object is built on every call, which happens once for each drawn particle.
		LightingColorFilter lcf = new LightingColorFilter(mul, add);
		FiltroSprite.setColorFilter(lcf);
	}


	public void setAlpha(int alfa){
		FiltroSprite.setAlpha(alfa);
	}

	/**	Elimina el filtro del color del Paint
	 * */
	public void resetColorFilterMulAdd(){
		FiltroSprite.setColorFilter(null);
	}


	public void setAntialias(boolean a){
		// Changes MiColor only; sprite drawing uses FiltroSprite, whose antialiasing is set in the
		// constructor.
		MiColor.setAntiAlias(a);
	}

}
