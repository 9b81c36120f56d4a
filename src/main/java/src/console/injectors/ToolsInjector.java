/*
 * Guice module that wires the image conversion and OCR tools from configuration. configure() first
 * hands Play's environment and config to the shared ConfigurationFactory. It then reads
 * tools.ocr.service to choose one of two OCR setups. With ABBYY, the engine and image input are
 * bound by class. Otherwise a prebuilt Tesseract engine instance is bound, and image input reads
 * hOCR output.
 */
package src.console.injectors;

import com.google.inject.AbstractModule;
import com.drarotro.common.tools.ocr.OcrEngine;
import com.drarotro.common.tools.ocr.abbyy.AbbyyConfiguration;
import com.drarotro.common.tools.ocr.abbyy.AbbyyEngine;
import com.drarotro.common.tools.ocr.abbyy.impl.AbbyyConfigurationImpl;
import com.drarotro.common.tools.ocr.tesseract.TesseractEngine;
import com.drarotro.common.tools.pictures.PictConvertEngine;
import com.drarotro.common.tools.pictures.PictConvertEngineImpl;
import com.drarotro.common.utils.ConfigurationFactory;
import com.drarotro.common.utils.IOBConfiguration;
import com.drarotro.easycapture.core.modelTools.rdocument.io.ImageInput;
import com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl.ImageInputAbbyyImpl;
import com.drarotro.easycapture.core.modelTools.rdocument.io.imageInputImpl.ImageInputHocrImpl;
import com.typesafe.config.Config;

import java.util.Collections;
import java.util.Locale;

import play.Environment;
import play.libs.akka.AkkaGuiceSupport;

public class ToolsInjector extends AbstractModule implements AkkaGuiceSupport {
  private final Config configuration;
  private final Environment environment;

  public ToolsInjector(Environment environment, Config configuration) {
    this.environment = environment;
    this.configuration = configuration;
  }

  @Override
  protected void configure() {


    // The factory instance must receive the environment before getConfiguration is called, so that
    // conf reflects this module's Play configuration.
    ConfigurationFactory configurationFactory = ConfigurationFactory.getInstance();
    configurationFactory.setEnvironnement(configuration, environment);
    IOBConfiguration conf = configurationFactory.getConfiguration();

    bind(PictConvertEngine.class).to(PictConvertEngineImpl.class).asEagerSingleton();

    String service = conf.getString("tools.ocr.service");

      // Matching ignores case, so "abbyy" also selects ABBYY; any other value falls through to
      // Tesseract.
      if (service.equalsIgnoreCase("ABBYY")){
        bind(AbbyyConfiguration.class).toInstance(new AbbyyConfigurationImpl(AbbyyConfiguration.EnumLoadMethod.OUT_PROC, conf));
        bind(OcrEngine.class).to(AbbyyEngine.class);
        bind(ImageInput.class).to(ImageInputAbbyyImpl.class);
      }
      else {
        // The Tesseract engine is built here with French as its only locale and is bound as a
        // single instance shared by every injection.
        OcrEngine engine = new TesseractEngine(conf);
        engine.setLocale(Collections.singletonList(Locale.FRANCE));
        bind(OcrEngine.class).toInstance(engine);
        bind(ImageInput.class).to(ImageInputHocrImpl.class).asEagerSingleton();
      }

  }

}
