package com.inet.shared.utils;

import com.inet.logging.LogManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.LinkedList;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Class, for managing the layers, that are merged with the layer blending options. This class should always be used
 * when you work with the Graphics2D object. This class wraps a Graphic2D object for controlling every layer step. So
 * this is the only object which need to be changed with even more Graphics2D. The {@link BlendComposite} options can be
 * used.
 * <p>
 * The wrapped Graphic2D object can be set and changed via {@link #setGraphics}. Without switching into a layer, it
 * will work direct on this graphic.
 * <p>
 * The Layermode can only be used, when the class is be initialized via {@link #setInitialInformation}. This is needed
 * to correct create the base image to work with and offset via the transform. This base image will be displayed at the
 * end under all layer during merging, so it contains every drawing operations before layers were inserted.
 * <p>
 * Now it can be added layers {@link #addLayer}, the layer offsets and its size then be the same with the base image.
 * The layers then also used the offsets. After layer drawing is finish, the layer must be merged with next layer
 * {@link #paintLastLayer}, to put his content into the hierarchy.
 * <p>
 * For greater hierarchy mustn't be added all new layers in one sweep, you can now continue draw only on the active
 * last. After the content be collected, you can merge this into prev. So is easy to create more complexe structures.
 */
public class LayerGraphics2D extends Graphics2D
{
  private Graphics2D rootGraphics;

  /**
   * True until setGraphics. Only a root this object did not receive from outside is disposed by
   * dispose.
   */
  private boolean ownsGraphics = true; //false once the root graphics was set from outside via setGraphics

  private Rectangle2D imageBounds;

  private BufferedImage baseImage;

  private Graphics2D baseGraphics;

  /**
   * Last color given to setXORMode, kept so getGraphicSettings can pass it on.
   */
  private Color xorColor;

  private AffineTransform initialTransform = new AffineTransform();

  /**
   * Layer stack. The last entry is the active layer that receives drawing.
   */
  private final LinkedList<LayerState> layers = new LinkedList<>();

  /**
   * Set once by setInitialInformation. setGraphicSettings can also overwrite it.
   */
  private boolean initialized;

  /**
   * Maximum Size of LayerGraphics2D (w/h)
   */
  public static int MAXSIZE = 2048;

  /**
   * Returns the root when no layer exists, and throws if the root is not set. Otherwise the flag
   * goes to the active, last layer.
   */
  private Graphics2D getTargetGraphics( boolean applyMasks ) throws UnsupportedOperationException
  {
    if( layers.isEmpty() )
    {
      // use root graphic to paint
      if( rootGraphics == null )
        throw new UnsupportedOperationException( "Target graphic not set!" );
      return rootGraphics;
    }

    return layers.peekLast().getGraphics( applyMasks );
  }

  /**
   * Test if a root graphic was set.
   *
   * @return true if graphic was set.
   */
  public boolean hasGraphics()
  {
    return rootGraphics != null;
  }

  /**
   * Set the root Graphics for first call of any {@link Graphics2D} option. If no layer was added than the root object
   * will used for paint.
   *
   * @param graphics the graphic to use for paint. This Graphic will be wrapped into this one and must be disposed by
   *                   the caller.
   */
  public void setGraphics( @Nonnull Graphics2D graphics )
  {
    // This may be called before or after setInitialInformation. If the base graphics already
    // exists, it takes over the new root's settings.
    this.rootGraphics = graphics;
    ownsGraphics = false;
    if( baseGraphics != null )
      setGraphicSettings(getGraphicSettings(graphics), baseGraphics);
  }

  /**
   * Return the graphics, which was set via {@link #setGraphics}.
   * 
   * @return root graphics or null if no one was set
   */
  public Graphics2D getRootGraphics()
  {
    return rootGraphics;
  }

  /**
   * Set the initial information of the base layer. This durring initialice a base image for the layering and cut out
   * the bounds of other layer. It can only be done once, later calls are ignored.
   *
   * @param imgBound  the bounds of the base image
   * @param initialTransformation the transformation, which is done before the base image paint.
   * @throws UnsupportedOperationException if the bounds are null.
   */
  public void setInitialInformation( @Nonnull Rectangle2D imgBound, AffineTransform initialTransformation ) throws UnsupportedOperationException
  {
    if( imgBound == null )
      throw new UnsupportedOperationException( "Image size can not be null!" );
    // The width and height are scaled by the root transform's scale factors, and the absolute
    // value keeps mirrored transforms positive. For example width 100 with scaleX -2 gives 200. X
    // and y are kept unscaled. Scaling happens before the check below, so repeat calls compare
    // scaled bounds.
    if( rootGraphics != null )
      imgBound = new Rectangle2D.Double( imgBound.getX(), imgBound.getY(), Math.abs( imgBound.getWidth() * rootGraphics.getTransform().getScaleX() ), Math.abs( imgBound.getHeight() * rootGraphics.getTransform().getScaleY() ) );
    // A repeated call with equal bounds returns quietly. Different bounds are only logged and
    // ignored.
    if( initialized )
    {
      if( imgBound.equals( imageBounds ) )
        return;
      if( LogManager.getApplicationLogger().isDebug() )
      {
        LogManager.getApplicationLogger().debug( "Layergraphic can only on time initalize.\nCurrent bounds = " + this.imageBounds + "\tTransform = " + this.initialTransform + "\nBounds = " + imgBound + "\tTransform = " + initialTransformation );
      }
      return;
    }
    imageBounds = imgBound;
    initialTransform = initialTransformation;
    baseImage = createBaseImage();
    initialized = true;
    // The base graphics can only be created once the base image exists.
    baseGraphics = baseImage.createGraphics();
    // Copies the root settings so base drawing matches what goes to the root.
    if( rootGraphics != null )
      setGraphicSettings(getGraphicSettings(rootGraphics), baseGraphics);
  }

  /**
   * Return the num of layers, includes the direct ones without image.
   * 
   * @return number of existing layers or 0 if no one was added
   */
  public int getNumOfLayers()
  {
    // Direct layers are counted as well.
    return layers.size();
  }

  /**
   * Adds a new layer, when there was first called, its came on top or only if the hirarchy for the current active layer
   * (if added before). It uses the given graphic or the added bevor or the emty image.
   *
   * @param knockout the knockout if the layer should be knockout into the plane bevor
   * @param isolate  the islate value, which describe that it should not mixed prev layers, but can be plus knockout.
   * @param blend    the blending mode, how it should be mixed into prev layer.
   * @throws UnsupportedOperationException try to add when no initialice is be donne
   */
  public void addLayer( boolean knockout, boolean isolate, BlendComposite blend ) throws UnsupportedOperationException
  {
    // Layers need the base image. The blend is dereferenced, so it must not be null.
    if( !initialized )
      throw new UnsupportedOperationException( "Layergraphic must correct initialize for work with more layers." );
    LayerState layer = null;
    // Only a plain NORMAL blend at full alpha, with no mask, isolate or knockout, needs no
    // offscreen image. Such a direct layer draws straight into a copy of the current target.
    if( (blend.getMode() == BlendComposite.BlendingMode.NORMAL) && (blend.getAlpha() >= 1) && (blend.getMask() == null) && !isolate && !knockout )
    {
      Graphics2D targetGraphics = getTargetGraphics( true );
      // A copy, so state changes inside the layer do not reach the parent.
      Graphics2D newGraphicTarget = (Graphics2D)targetGraphics.create();
      // The first direct layer, or one stacked on a direct layer that has base graphics, gets its
      // own copy of the base graphics so the base image keeps tracking its drawing.
      if( layers.isEmpty() )
      {
        layer = new DirectLayerState( newGraphicTarget, (Graphics2D)baseGraphics.create() );
      }
      else
      {
        LayerState prev = layers.getLast();
        if( prev instanceof DirectLayerState && ((DirectLayerState)prev).getBaseGraphics() != null )
          layer = new DirectLayerState( newGraphicTarget, (Graphics2D)((DirectLayerState)prev).getBaseGraphics().create() );
      }
      // A direct layer above an image layer, or above a direct layer without base graphics, draws
      // into the target only.
      if( layer == null )
        layer = new DirectLayerState( newGraphicTarget );
    }
    else
    {
      BufferedImage bi = null;
      // A non-isolated layer uses the image of the nearest image layer below it, or the base image
      // if there is none. An isolated layer starts on a new transparent image of base size.
      if( !isolate )
      {
        for( int i = layers.size() - 1; i >= 0; i-- )
        {
          LayerState state = layers.get( i );
          if( !(state instanceof DirectLayerState) )
          {
            bi = state.getImage();
            break;
          }
        }
        if( bi == null )
        {
          bi = baseImage;
        }
      }
      else
      {
        bi = new BufferedImage( baseImage.getWidth(), baseImage.getHeight(), BufferedImage.TYPE_INT_ARGB );
      }
      // Every image layer covers the full base image at origin 0,0, under the initial transform.
      layer = new LayerState( bi, blend, getTargetGraphics( true ), new Rectangle2D.Double( 0, 0, baseImage.getWidth(), baseImage.getHeight() ), knockout, isolate, initialTransform );
    }
    layers.add( layer );
  }

  /**
   * Merge the last active layer (bevor added layer) into its base or parent layer. After this the previ or base layer
   * will be active.
   *
   * @throws IllegalStateException        if no layer should paint
   * @throws UnsupportedOperationException if no initial state was done
   */
  public void paintLastLayer() throws IllegalStateException, UnsupportedOperationException
  {
    if( !initialized )
    {
      throw new UnsupportedOperationException( "Layergraphic must correct initialize for work with more layers." );
    }
    // Pops the active layer, and the one below it becomes active.
    if( layers.isEmpty() )
      throw new IllegalStateException( "No more layer exist!" );
    LayerState state = layers.pollLast();
    // Direct layers are dropped without compositing, because their drawing already reached the
    // target.
    if( state instanceof DirectLayerState )
    {
      return;
    }
    if( layers.isEmpty() )
    {
      // paint into base layer
      BufferedImage active = state.getCurrentState();
      // The backdrop is set before drawing. The result goes into both the root and the base image,
      // so the base holds the merged content for later layers.
      state.getBlendComposite().setBackdrop( baseImage );
      drawLayer( rootGraphics, active, state.getBlendComposite() );
      drawLayer( baseGraphics, active, state.getBlendComposite() );
    }
    else
    {
      // With a parent left, the popped layer is handed to the new last layer.
      layers.peekLast().compose( state );
    }
  }

  /**
   * Draw the image on top of the other images with the given BlendComposite.
   *
   * @param ig    the graphic to draw the image in
   * @param image the image to drow
   * @param blend the composite information how the image should be mixed into the other one
   */
  private void drawLayer( Graphics2D ig, BufferedImage image, BlendComposite blend ) throws IllegalStateException
  {
    Graphics2D graphics2D = (Graphics2D)ig.create();
    try
    {
      // Cancels the current transform so image pixels land one-to-one from device origin 0,0. If
      // it cannot be inverted, the image is drawn under the existing transform.
      graphics2D.transform( graphics2D.getTransform().createInverse() );
    }
    catch( NoninvertibleTransformException ex )
    {
      //ignore
    }
    graphics2D.setComposite( blend );
    graphics2D.drawImage( image, 0, 0, null );
    graphics2D.dispose();
  }

  /**
   * Return the base layer, in width and hight is the size equal with the initial set size be
   * {@link #setInitialInformation(java.awt.geom.Rectangle2D, java.awt.geom.AffineTransform)}.
   *
   * @return the base layer
   */
  public BufferedImage getBaseLayer()
  {
     // The live base image is returned, not a copy.
     return baseImage;
  }

  /**
   * Returns the current state of the image, painted over the current activ layer.
   *
   * @return the BufferedImage of the current layer, merged with his sublayer.
   */
  public BufferedImage getCurrentState()
  {
    // A new image is built on each call. Direct layers are skipped because they hold no image of
    // their own.
    BufferedImage currentState = new BufferedImage( this.baseImage.getWidth(), this.baseImage.getHeight(), BufferedImage.TYPE_INT_ARGB );
    Graphics2D ig = currentState.createGraphics();
    ig.drawImage( this.baseImage, 0, 0, null );
    for( LayerState state : layers )
    {
      if(state instanceof DirectLayerState)
        continue;
      ig.setComposite( state.getBlendComposite() );
      ig.drawImage( state.getCurrentState(), 0, 0, null );
    }
    ig.dispose();
    return currentState;
  }

  @Override
  public void draw( Shape shape )
  {
    AffineTransform at = getTransform();
    if(shape instanceof Path2D )
    {
      boolean useStroke = false;
      if( getRenderingHint( RenderingHints.KEY_ANTIALIASING ) != RenderingHints.VALUE_ANTIALIAS_OFF )
      {
        if( at.getShearX() == 0 && at.getShearY() == 0 )
        {
          double sx = at.getScaleX();
          double sy = at.getScaleY();
          // With anti-aliasing on and no shear, axis scales whose magnitudes differ by less than
          // 0.005 are evened out to their average, keeping each sign. For example sx = 1.002 and
          // sy = -0.998 become 1.0 and -1.0. The replaced transform stays in effect after this
          // call.
          if( sx != sy && Math.abs( sx ) != Math.abs( sy ) )
          {
            if( Math.abs( Math.abs( sx ) - Math.abs( sy )) < 0.005)
            {
              double sx2 = Math.signum( sx ) ;
              double sy2 = Math.signum( sy );
              double avg = (Math.abs( sx ) + Math.abs( sy )) / 2;
              sx = sx2 > 0 ? avg : -avg;
              sy = sy2 > 0 ? avg : -avg;
              setTransform( new AffineTransform( sx, 0, 0, sy, at.getTranslateX(), at.getTranslateY() ) );
            }
            else
            {
              // Scales that differ more, or any shear, turn the stroke into an outline shape that
              // is then filled. A null stroke falls through to the plain draw below.
              useStroke = true;
            }
          }
        }
        else
        {
          useStroke = true;
        }
      }
      
      if(useStroke)
      {
        Stroke stroke = getStroke();
        if(stroke != null)
        {
          fill(stroke.createStrokedShape( shape ));
          return;
        }
      }
    }
    // While no layer is active, every drawing call is also sent to the base graphics. This way the
    // base image collects everything drawn before the first layer, and later backdrops and
    // getCurrentState see it. The setters below mirror state the same way so both graphics stay in
    // step.
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.draw( shape );
    }

    getTargetGraphics( true ).draw( shape );
  }

  @Override
  public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawImage( toCompatibleImage(img, baseGraphics), xform, obs );
    }
    // Conversion is done once for each target, because the base and the target may sit on
    // different devices.
    return getTargetGraphics( true ).drawImage( toCompatibleImage(img, getTargetGraphics( true )), xform, obs );
  }

  /**
   * Convert the given image to a compatible image type if the graphics paints into an image buffer.
   *
   * @param image the image
   * @param graphics the graphics as reference
   * @return a (new) compatible image or the given in all other cases
   */
  private Image toCompatibleImage(Image image, Graphics2D graphics)
  {
    try
    {
      // Conversion happens only when the target paints into an image buffer. Any failure while
      // looking up the device leaves the image unchanged.
      if( graphics.getDeviceConfiguration().getDevice().getType() != GraphicsDevice.TYPE_IMAGE_BUFFER )
      {
        return image;
      }
    }
    catch(Exception ignore)
    {
      return image; // When we are unable to lookup the config, just ignore
    }

    // images of a custom type are converted via the toolkit
    if ((image instanceof BufferedImage) && (((BufferedImage)image).getType() == BufferedImage.TYPE_CUSTOM))
    {
      // A TYPE_CUSTOM image is rebuilt from its producer, so the result is a plain Image, not a
      // BufferedImage.
      return Toolkit.getDefaultToolkit().createImage(image.getSource());
    }
    return image;
  }

  @Override
  public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawImage( img, op, x, y );
    }
    getTargetGraphics( true ).drawImage( img, op, x, y );
  }

  @Override
  public void drawRenderedImage( RenderedImage img, AffineTransform xform )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawRenderedImage( img, xform );
    }
    getTargetGraphics( true ).drawRenderedImage( img, xform );
  }

  @Override
  public void drawRenderableImage( RenderableImage img, AffineTransform xform )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawRenderableImage( img, xform );
    }
    getTargetGraphics( true ).drawRenderableImage( img, xform );
  }

  @Override
  public void drawString( String str, int x, int y )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawString( str, x, y );
    }
    getTargetGraphics( true ).drawString( str, x, y );
  }

  @Override
  public void drawString( String str, float x, float y )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawString( str, x, y );
    }
    getTargetGraphics( true ).drawString( str, x, y );
  }

  @Override
  public void drawString( AttributedCharacterIterator iterator, int x, int y )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawString( iterator, x, y );
    }
    getTargetGraphics( true ).drawString( iterator, x, y );
  }

  @Override
  public boolean drawImage( Image img, int x, int y, ImageObserver observer )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawImage( toCompatibleImage(img, baseGraphics), x, y, observer );
    }
    return getTargetGraphics( true ).drawImage( toCompatibleImage(img, getTargetGraphics( true )), x, y, observer );
  }

  @Override
  public boolean drawImage( Image img, int x, int y, int width, int height, ImageObserver observer )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawImage( toCompatibleImage(img, baseGraphics), x, y, width, height, observer );
    }
    return getTargetGraphics( true ).drawImage( toCompatibleImage(img, getTargetGraphics( true )), x, y, width, height, observer );
  }

  @Override
  public boolean drawImage( Image img, int x, int y, Color bgcolor, ImageObserver observer )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawImage( toCompatibleImage(img, baseGraphics), x, y, bgcolor, observer );
    }
    return getTargetGraphics( true ).drawImage( toCompatibleImage(img, getTargetGraphics( true )), x, y, bgcolor, observer );
  }

  @Override
  public boolean drawImage( Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawImage( toCompatibleImage(img, baseGraphics), x, y, width, height, bgcolor, observer );
    }
    return getTargetGraphics( true ).drawImage( toCompatibleImage(img, getTargetGraphics( true )), x, y, width, height, bgcolor, observer );
  }

  @Override
  public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawImage( toCompatibleImage(img, baseGraphics), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
    }
    return getTargetGraphics( true ).drawImage( toCompatibleImage(img, getTargetGraphics( true )), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer );
  }

  @Override
  public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawImage( toCompatibleImage(img, baseGraphics), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer );
    }
    return getTargetGraphics( true ).drawImage( toCompatibleImage(img, getTargetGraphics( true )), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer );
  }

  @Override
  public void dispose()
  {
    // The base graphics is disposed only while no layer is active. With layers, only the active
    // layer's graphics is disposed.
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.dispose();
    }
    Graphics2D targetGraphics = getTargetGraphics( false );
    // A root given through setGraphics stays open for its caller.
    if( this.ownsGraphics || targetGraphics != rootGraphics )
    {
      targetGraphics.dispose();
    }
  }

  @Override
  public void drawString( AttributedCharacterIterator iterator, float x, float y )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawString( iterator, x, y );
    }
    getTargetGraphics( true ).drawString( iterator, x, y );
  }

  @Override
  public void drawGlyphVector( GlyphVector g, float x, float y )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawGlyphVector( g, x, y );
    }
    getTargetGraphics( true ).drawGlyphVector( g, x, y );
  }

  @Override
  public void fill( Shape shape )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.fill( shape );
    }
    // keep the current composite, applyMask may replace it
    Composite tempComposite = getTargetGraphics( false ).getComposite();
    applyMask();
    getTargetGraphics( true ).fill( shape );
    // restore the composite from before applyMask
    getTargetGraphics( false ).setComposite( tempComposite );
  }

  /**
   * Apply the mask of the current BlendComposite by drawing it in the initial image size over a new
   * BufferedImage and set the modiffied composite into the current composite.
   */
  private void applyMask()
  {
    Composite composite = getTargetGraphics( false ).getComposite();
    if( composite instanceof BlendComposite && imageBounds != null )
    {
      BlendComposite blendComposite = (BlendComposite)composite;
      if( blendComposite.getMask() != null )
      {
        // The mask is redrawn at image-bounds size, rounded, with the target's settings and the
        // initial transform. This lines the mask up with the layer pixels. It runs only for a
        // BlendComposite with a mask after initialization.
        BufferedImage newMask = new BufferedImage( (int)Math.round( imageBounds.getWidth() ), (int)Math.round( imageBounds.getHeight() ), BufferedImage.TYPE_INT_ARGB );
        Graphics2D graphic = newMask.createGraphics();
        copyGraphicSettingsForMask( getTargetGraphics( false ), graphic );
        graphic.transform( initialTransform );
        graphic.drawImage( blendComposite.getMask(), 0, 0, null );

        graphic.dispose();
        BlendComposite newComposite = new BlendComposite( blendComposite.getMode(), blendComposite.getAlpha(), newMask );
        // The backdrop of the old composite carries over to the new one.
        newComposite.setBackdrop( blendComposite.getBackdrop() );
        getTargetGraphics( false ).setComposite( newComposite );
      }
    }
  }

  @Override
  public boolean hit( Rectangle rect, Shape s, boolean onStroke )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.hit( rect, s, onStroke );
    }
    return getTargetGraphics( false ).hit( rect, s, onStroke );
  }

  @Override
  public GraphicsConfiguration getDeviceConfiguration()
  {
    return getTargetGraphics( false ).getDeviceConfiguration();
  }

  @Override
  public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.setRenderingHint( hintKey, hintValue );
    }
    getTargetGraphics( false ).setRenderingHint( hintKey, hintValue );
  }

  @Override
  public Object getRenderingHint( RenderingHints.Key hintKey )
  {
    return getTargetGraphics( false ).getRenderingHint( hintKey );
  }

  @Override
  public void addRenderingHints( Map<?, ?> hints )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.addRenderingHints( hints );
    }
    getTargetGraphics( false ).addRenderingHints( hints );
  }

  @Override
  public RenderingHints getRenderingHints()
  {
    return getTargetGraphics( false ).getRenderingHints();
  }

  @Override
  public void setRenderingHints( Map<?, ?> hints )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.setRenderingHints( hints );
    }
    getTargetGraphics( false ).setRenderingHints( hints );
  }

  @Override
  public Graphics create()
  {
    // The copy starts with ownsGraphics true, so its dispose closes its own root copy. The base
    // image is shared, not duplicated. The XOR color is not carried over. This throws if no root
    // graphics is set.
    LayerGraphics2D g2d = new LayerGraphics2D();
    g2d.rootGraphics = (Graphics2D)this.rootGraphics.create();
    g2d.imageBounds = this.imageBounds;
    g2d.initialTransform = this.initialTransform;
    for( LayerState state : this.layers )
    {
      // All layers are copied first and only then initialized.
      g2d.layers.add( state.copyState() );
    }
    for( LayerState state : g2d.layers )
    {
      state.initState();
    }
    g2d.baseImage = this.baseImage;
    if( this.baseGraphics != null )
    {
      g2d.baseGraphics = (Graphics2D)this.baseGraphics.create();
    }
    g2d.initialized = this.initialized;
    return g2d;
  }

  @Override
  public void translate( int x, int y )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.translate( x, y );
    }
    getTargetGraphics( false ).translate( x, y );
  }

  @Override
  public Color getColor()
  {
    return getTargetGraphics( false ).getColor();
  }

  @Override
  public void setColor( Color c )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.setColor( c );
    }
    getTargetGraphics( false ).setColor( c );
  }

  @Override
  public void setPaintMode()
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.setPaintMode();
    }
    getTargetGraphics( false ).setPaintMode();
  }

  @Override
  public void setXORMode( Color c1 )
  {
    this.xorColor = c1;
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.setXORMode( c1 );
    }
    getTargetGraphics( false ).setXORMode( c1 );
  }

  @Override
  public Font getFont()
  {
    return getTargetGraphics( false ).getFont();
  }

  @Override
  public void setFont( Font font )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.setFont( font );
    }
    getTargetGraphics( false ).setFont( font );
  }

  @SuppressWarnings( "deprecation" )
  @Override
  public FontMetrics getFontMetrics( Font f )
  {
    return getTargetGraphics( false ).getFontMetrics( f );
  }

  @Override
  public Rectangle getClipBounds()
  {
    return getTargetGraphics( false ).getClipBounds();
  }

  @Override
  public void clipRect( int x, int y, int width, int height )
  {
    // Clipping applies only to the active target and is not mirrored into the base graphics.
    getTargetGraphics( false ).clipRect( x, y, width, height );
  }

  @Override
  public void setClip( int x, int y, int width, int height )
  {
    getTargetGraphics( false ).setClip( x, y, width, height );
  }

  @Override
  public Shape getClip()
  {
    return getTargetGraphics( false ).getClip();
  }

  @Override
  public void setClip( Shape clip )
  {
    getTargetGraphics( false ).setClip( clip );
  }

  @Override
  public void copyArea( int x, int y, int width, int height, int dx, int dy )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.copyArea( x, y, width, height, dx, dy );
    }
    getTargetGraphics( false ).copyArea( x, y, width, height, dx, dy );
  }

  @Override
  public void drawLine( int x1, int y1, int x2, int y2 )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawLine( x1, y1, x2, y2 );
    }
    getTargetGraphics( true ).drawLine( x1, y1, x2, y2 );
  }

  @Override
  public void fillRect( int x, int y, int width, int height )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.fillRect( x, y, width, height );
    }
    getTargetGraphics( true ).fillRect( x, y, width, height );
  }

  @Override
  public void clearRect( int x, int y, int width, int height )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.clearRect( x, y, width, height );
    }
    getTargetGraphics( true ).clearRect( x, y, width, height );
  }

  @Override
  public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawRoundRect( x, y, width, height, arcWidth, arcHeight );
    }
    getTargetGraphics( true ).drawRoundRect( x, y, width, height, arcWidth, arcHeight );
  }

  @Override
  public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.fillRoundRect( x, y, width, height, arcWidth, arcHeight );
    }
    getTargetGraphics( true ).fillRoundRect( x, y, width, height, arcWidth, arcHeight );
  }

  @Override
  public void drawOval( int x, int y, int width, int height )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawOval( x, y, width, height );
    }
    getTargetGraphics( true ).drawOval( x, y, width, height );
  }

  @Override
  public void fillOval( int x, int y, int width, int height )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.fillOval( x, y, width, height );
    }
    getTargetGraphics( true ).fillOval( x, y, width, height );
  }

  @Override
  public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawArc( x, y, width, height, startAngle, arcAngle );
    }
    getTargetGraphics( true ).drawArc( x, y, width, height, startAngle, arcAngle );
  }

  @Override
  public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.fillArc( x, y, width, height, startAngle, arcAngle );
    }
    getTargetGraphics( true ).fillArc( x, y, width, height, startAngle, arcAngle );
  }

  @Override
  public void drawPolyline( int[] xPoints, int[] yPoints, int nPoints )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawPolyline( xPoints, yPoints, nPoints );
    }
    getTargetGraphics( true ).drawPolyline( xPoints, yPoints, nPoints );
  }

  @Override
  public void drawPolygon( int[] xPoints, int[] yPoints, int nPoints )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.drawPolygon( xPoints, yPoints, nPoints );
    }
    getTargetGraphics( true ).drawPolygon( xPoints, yPoints, nPoints );
  }

  @Override
  public void fillPolygon( int[] xPoints, int[] yPoints, int nPoints )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.fillPolygon( xPoints, yPoints, nPoints );
    }
    getTargetGraphics( true ).fillPolygon( xPoints, yPoints, nPoints );
  }

  @Override
  public void translate( double tx, double ty )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.translate( tx, ty );
    }
    getTargetGraphics( false ).translate( tx, ty );
  }

  @Override
  public void rotate( double theta )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.rotate( theta );
    }
    getTargetGraphics( false ).rotate( theta );
  }

  @Override
  public void rotate( double theta, double x, double y )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.rotate( theta, x, y );
    }
    getTargetGraphics( false ).rotate( theta, x, y );
  }

  @Override
  public void scale( double sx, double sy )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.scale( sx, sy );
    }
    getTargetGraphics( false ).scale( sx, sy );
  }

  @Override
  public void shear( double shx, double shy )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.shear( shx, shy );
    }
    getTargetGraphics( false ).shear( shx, shy );
  }

  @Override
  public void transform( AffineTransform Tx )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.transform( Tx );
    }
    getTargetGraphics( false ).transform( Tx );
  }

  @Override
  public AffineTransform getTransform()
  {
    // With a layer active, the layer's own transform is removed, so callers see the same
    // coordinates as without layers. If it cannot be inverted, the raw target transform is
    // returned.
    AffineTransform at = getTargetGraphics( false ).getTransform();
    if( !layers.isEmpty() )
    {
      AffineTransform lt = layers.peekLast().getLayerTransform();
      try
      {
        at.preConcatenate( lt.createInverse() );
      }
      catch( NoninvertibleTransformException ex )
      {
        // ignore
      }
    }
    return at;
  }

  @Override
  public void setTransform( AffineTransform Tx )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.setTransform( Tx );
    }
    if( layers.isEmpty() )
    {
      getTargetGraphics( false ).setTransform( Tx );
    }
    else
    {
      // The inverse of getTransform: the active layer's transform is put in front of the caller's.
      AffineTransform lt = layers.peekLast().getLayerTransform();
      lt.concatenate( Tx );
      getTargetGraphics( false ).setTransform( lt );
    }
  }

  @Override
  public Paint getPaint()
  {
    return getTargetGraphics( false ).getPaint();
  }

  @Override
  public void setPaint( Paint paint )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.setPaint( paint );
    }
    getTargetGraphics( false ).setPaint( paint );
  }

  @Override
  public Composite getComposite()
  {
    return getTargetGraphics( true ).getComposite();
  }

  @Override
  public void setComposite( Composite comp )
  {
    //use a plain alpha composite for a simple normal blend without layer or in direct mode
    if( comp instanceof BlendComposite )
    {
      BlendComposite bComp = (BlendComposite)comp;
      if( bComp.getMode() == BlendComposite.BlendingMode.NORMAL && bComp.getBackdrop() == null && bComp.getMask() == null )
      {
        LayerState active = layers.peekLast();
        if( active == null  || active.getClass() == DirectLayerState.class )
        {
          comp = AlphaComposite.getInstance( AlphaComposite.SRC_OVER, bComp.getAlpha() );
        }
      }
    }
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.setComposite( comp );
    }
    // With a layer active, the composite goes to the layer itself rather than to its graphics.
    if( layers.peekLast() == null )
    {
      getTargetGraphics( false ).setComposite( comp );
    }
    else
    {
      layers.peekLast().setComposite( comp );
    }
  }

  @Override
  public Color getBackground()
  {
    return getTargetGraphics( false ).getBackground();
  }

  @Override
  public void setBackground( Color color )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.setBackground( color );
    }
    getTargetGraphics( false ).setBackground( color );
  }

  @Override
  public Stroke getStroke()
  {
    return getTargetGraphics( false ).getStroke();
  }

  @Override
  public void setStroke( Stroke s )
  {
    if( layers.isEmpty() && this.baseGraphics != null )
    {
      this.baseGraphics.setStroke( s );
    }
    getTargetGraphics( false ).setStroke( s );
  }

  @Override
  public void clip( Shape s )
  {
    getTargetGraphics( false ).clip( s );
  }

  @Override
  public FontRenderContext getFontRenderContext()
  {
    return getTargetGraphics( false ).getFontRenderContext();
  }

  /**
   * Create a base image with the defined bounds.
   *
   * @return the new Image.
   */
  private BufferedImage createBaseImage()
  {
    // Ceil keeps fractional bounds from being cut off. For example 100.2 gives 101 pixels.
    BufferedImage bi = new BufferedImage( (int)Math.ceil( imageBounds.getWidth() ), (int)Math.ceil( imageBounds.getHeight() ), BufferedImage.TYPE_INT_ARGB );
    return bi;
  }

  /**
   * Copy some settings from grahic2D to grahic 2D.
   *
   * @param to the new graphic to set settings to
   * @param from the source grachic for settings
   */
  public static void copyGraphicSettingsForMask( Graphics2D from, Graphics2D to )
  {
    // Composite and clip are not copied, so the mask is drawn with the default composite and no
    // clip.
    to.setFont( from.getFont() );
    to.setColor( from.getColor() );
    to.setTransform( new AffineTransform( from.getTransform() ) );
    to.setPaint( from.getPaint() );
    if(from.getBackground() != null)
      to.setBackground( from.getBackground() );
    // The background is copied only when the source has one.
    to.setStroke( from.getStroke() );
    to.setRenderingHints( from.getRenderingHints() );
  }

  /**
   * Get all global graphic settings.
   * @param from the grapic to read information from
   * @return the readed information as {@link GraphicsState}
   */
  public static @Nonnull GraphicsState getGraphicSettings( @Nonnull Graphics2D from )
  {
    GraphicsState graphicsSettings = new GraphicsState();
    AffineTransform at = from.getTransform();
    // A null transform is stored as identity, because setGraphicSettings copies it without a null
    // check.
    if( at != null )
    {
      graphicsSettings.setTransform( at );
    }
    else
    {
      graphicsSettings.setTransform( new AffineTransform() );
    }
    graphicsSettings.setClip( from.getClip() );
    graphicsSettings.setFont( from.getFont() );
    graphicsSettings.setColor( from.getColor() );
    graphicsSettings.setBackground( from.getBackground() );
    graphicsSettings.setPaint( from.getPaint() );
    if( from.getBackground() != null )
      graphicsSettings.setBackground( from.getBackground() );
    graphicsSettings.setStroke( from.getStroke() );
    graphicsSettings.setComposite( from.getComposite() );
    // Only a LayerGraphics2D source carries the XOR color and init flag. For other sources,
    // initialized stays null and is not copied on.
    if( from instanceof LayerGraphics2D )
    {
      LayerGraphics2D layerGraphics2D = (LayerGraphics2D)from;
      graphicsSettings.setXORMode( layerGraphics2D.xorColor );
      graphicsSettings.setInitialized( layerGraphics2D.initialized );
    }
    graphicsSettings.setRenderingHints( from.getRenderingHints() );

    return graphicsSettings;
  }

  /**
   * Set the hole grafic settings from the {@link GraphicsState} read from the other {@link Graphics2D}.
   * 
   * @param from the grahic to read information from
   * @param to the new graphic to set settings to
   */
  public static void setGraphicSettings( @Nonnull GraphicsState from, @Nonnull Graphics2D to ) 
  {
    try
    {
      // Resetting to identity first makes the stored transform absolute instead of stacking onto
      // the target's current one.
      to.setTransform( new AffineTransform() );
      to.transform( new AffineTransform(from.transform) );
    }
    catch( IllegalArgumentException ignore )
    {
      AffineTransform aft = new AffineTransform(from.transform);
      try
      {
        aft = aft.createInverse();
      }
      catch( NoninvertibleTransformException ex )
      {
        //ignore
      }
      aft.concatenate( from.transform );
      to.transform( aft );
    }
    to.setClip( from.clip );
    to.setFont( from.font );
    to.setColor( from.color );
    to.setPaint( from.paint );
    if(from.background != null)
      to.setBackground( from.background );
    to.setStroke( from.stroke );
    // A null XOR color switches the target back to paint mode, before the composite is set.
    if( to instanceof LayerGraphics2D && from.xorColor == null )
      to.setPaintMode();
    to.setComposite( from.composite );
    if( to instanceof LayerGraphics2D )
    {
      LayerGraphics2D layerGraphics2D = (LayerGraphics2D)to;
      if( from.xorColor != null )
        to.setXORMode( from.xorColor );
      if( from.initialized != null )
        layerGraphics2D.initialized = from.initialized;
    }
    // Rendering hints are set last.
    to.setRenderingHints( from.renderingHints );
  }

  /**
   * State of a {@link LayerGraphics2D} graphic
   */
  public static class GraphicsState
  {
    /**
     * Snapshot used to carry settings from one graphics to another. Only the outer class fills it,
     * and setGraphicSettings reads its fields directly.
     */
    @Nonnull
    private AffineTransform transform;

    /**
     * Null means the source was not a LayerGraphics2D.
     */
    private Boolean initialized;

    private Color xorColor;

    private RenderingHints renderingHints;

    private Composite composite;

    private Stroke stroke;

    private Paint paint;

    private Color background;

    private Color color;

    private Font font;

    private Shape clip;

    private void setTransform( @Nonnull AffineTransform transform )
    {
      this.transform = transform;
    }

    private void setInitialized( boolean initialized )
    {
      this.initialized = initialized;
    }

    private void setXORMode( Color xorColor )
    {
      this.xorColor = xorColor;
    }

    private void setRenderingHints( RenderingHints renderingHints )
    {
      this.renderingHints = renderingHints;
    }

    private void setComposite( Composite composite )
    {
      this.composite = composite;
    }

    private void setStroke( Stroke stroke )
    {
      this.stroke = stroke;
    }

    private void setPaint( Paint paint )
    {
      this.paint = paint;
    }

    private void setBackground( Color background )
    {
      this.background = background;
    }

    private void setColor( Color color )
    {
      this.color = color;
    }

    private void setFont( Font font )
    {
      this.font = font;
    }

    private void setClip( Shape clip )
    {
      this.clip = clip;
    }
  }
}
